package sellatix.util;

import java.util.ArrayList;
import java.util.Locale;

public class LogLevel {

    /**
     * Must be declared before the constants below. Static fields initialise in source order, and
     * each constructor adds to this list.
     */
    private static ArrayList allLevels = new ArrayList();
    
    public static final LogLevel OFF = new LogLevel( "OFF", Integer.MAX_VALUE);
    public static final LogLevel SEVERE =  new LogLevel( "SEVERE", 1000);
    public static final LogLevel WARNING = new LogLevel( "WARNING", 900);
    public static final LogLevel INFO = new LogLevel( "INFO", 800);
    public static final LogLevel CONFIG = new LogLevel( "CONFIG", 700); 	
    public static final LogLevel FINE = new LogLevel( "FINE", 500);
    public static final LogLevel FINER = new LogLevel( "FINER", 400);
    public static final LogLevel FINEST = new LogLevel( "FINEST", 300);
    public static final LogLevel ALL = new LogLevel( "ALL", Integer.MIN_VALUE);
    
    
    // A known name for this LogLevel, e.g. "CHECKPOINT".
    protected final String myName;

    // Integer value for the LogLevel, to allow LogLevels to be
    // translated into crude numeric order for comparison
    // that reflects the estimated "seriousness" of the LogLevel.
    protected final int myLogLevel;
    
    /**
     * Every level, including subclass instances, is registered here for parse and never removed.
     */
    protected LogLevel(String sName, int iLevel) {
	myName = sName;
        myLogLevel = iLevel;
	synchronized (LogLevel.class) {
	  allLevels.add(this);
        }
    }
    
    /**
     * Levels are equal by numeric value alone, whatever their names. hashCode uses the same value
     * to match.
     */
    public boolean equals(Object arg) {
	if (arg instanceof LogLevel) {
            LogLevel l2 = (LogLevel) arg;
	    return (myLogLevel == l2.intValue());
	}
        return false;
    }
    
    
    public final int intValue() {
        return myLogLevel;
    }
    
    public int hashCode() {
        return myLogLevel;
    }
    
    public String toString() {
        return myName;
    }
    
    /**
     * A null name throws NullPointerException. Names match case-insensitively, and the first
     * registered level wins. Lowercasing with Locale.ENGLISH keeps "FINEST" matching under locales
     * such as Turkish.
     */
    public static LogLevel parse(String name)
        throws IllegalArgumentException {
	
        // Check that the arg is non-null.
        name.length();
        for(int i=0; i < allLevels.size(); i++) {
            LogLevel l = (LogLevel) allLevels.get(i);
	    // Check the names ignoring case.
	    if (name.toLowerCase(Locale.ENGLISH).equals(l.myName.toLowerCase(Locale.ENGLISH))) {
                return l;
	    }
        }
	throw new IllegalArgumentException("Bad log level \""+name+"\"");
    }
}
