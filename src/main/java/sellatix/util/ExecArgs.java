/*
 * Builds the command line that starts a Java program from a JAR and, on Windows, wraps it in a
 * batch file. execArgs fixes the java executable name (Windows) or adds an xterm prefix (console
 * elsewhere), appends the VM args, -D properties and -jar with the JAR path, then on Windows hands
 * the list to getWindowsArgs, which writes ctc.bat in java.io.tmpdir and returns the short command
 * that runs it. Environment variables travel inside Properties as entries named "env." plus the
 * variable name, and the static helpers convert between both forms.
 */
package sellatix.util;

import com.cisco.ctc.core.IFutureProofer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

public class ExecArgs implements IExecArgs {
    /**
     * Any platform whose file separator is not '/' is treated as Windows.
     */
    public static final boolean isWindows = File.separatorChar!='/';
    public static final String winNtArch = "Windows_NT";
    public static final String osEnvName = "OS";
    /**
     * "env.OS", under which addPertinentEnvVariables stores the OS variable and from which
     * getWindowsArgs reads it back.
     */
    public static final String osPropName = getEnvAsAProperty(osEnvName);
    private static final String envPrefix = "env.";

    public static boolean isNtArch( String arch ) {
        return winNtArch.equals(arch);
    }

    public static String getEnvAsAProperty( String envName ) {
        return envPrefix + envName;
    }

    public static String getEnvFromProperty( String propName ) {
        // Only a name starting with the prefix maps back: "env.OS" gives "OS", while "my.env.OS"
        // (index 3) or null gives null.
        int index = null==propName ? -1 : propName.indexOf(envPrefix);
        if ( index==0 ) {
            return propName.substring(envPrefix.length());
        } else {
            return null;
        }
    }

    /** What we need to remember from the environment */
    public static void addPertinentEnvVariables( Properties props ) {
        // Only the OS variable is copied; when it is unset nothing is added, and getWindowsArgs
        // then falls back on the os.name suffix test.
        String osValue = System.getenv(osEnvName);
        if ( osValue!=null ) {
            props.put( osPropName, osValue );
        }
    }

    /**
     * Returns a new Properties holding only the "env."-prefixed entries under their bare variable
     * names; a null input gives an empty result.
     */
    public static Properties getEnvVariables( Properties props ) {
        Properties envProps = new Properties();
        if (props==null) {
            return envProps;
        }
        Enumeration e = props.propertyNames();
        while( e.hasMoreElements() ) {
            String propName = (String)e.nextElement();
            String envVarName = getEnvFromProperty(propName);
            if ( envVarName!=null ) {
                envProps.put( envVarName, props.getProperty(propName) );
            }
        }
        return envProps;
    }

    public ArrayList execArgs( ArrayList extArgs, String jarLocation, boolean useConsole,
            Properties sysProps, IFutureProofer fProofer ) throws IOException {
        return execArgs( extArgs, jarLocation, useConsole, sysProps, fProofer, null );
    }

    public ArrayList execArgs( ArrayList extArgs, String jarLocation, boolean useConsole,
            Properties sysProps, Properties additionalProps ) throws IOException {
        return execArgs( extArgs, jarLocation, useConsole, sysProps, null, additionalProps );
    }

    public ArrayList execArgs( ArrayList extArgs, String jarLocation, boolean useConsole,
            Properties sysProps, IFutureProofer fProofer, Properties additionalProps ) throws IOException {
        ArrayList result = new ArrayList();
        if ( isWindows ) {
            // Works on a copy, so rewriting the first element, taken as the java launcher path,
            // leaves the caller's list as it was.
            extArgs = removeExcessQuotes(extArgs);
            String par0 = (String)extArgs.get(0);
            String postFix = useConsole ? ".exe" : "w.exe";
            // A trailing quote is set aside so the suffix lands inside it: the quoted
            // "C:\jre\bin\java" with no console becomes the quoted "C:\jre\bin\javaw.exe".
            boolean quoted = par0.endsWith("\"");
            if (quoted) {
                par0 = par0.substring(0,par0.length()-1);
            }
            // The suffix follows useConsole whatever the given name: "javaw" becomes "java.exe"
            // with a console and "javaw.exe" without; "java" becomes "java.exe" or "javaw.exe".
            if ( par0.endsWith("w") ) {
                if ( useConsole ) {
                    par0 = par0.substring(0,par0.length()-1);
                } else {
                    postFix = ".exe";
                }
            }
            par0 += postFix;
            if (quoted) {
                par0 += "\"";
            }
            extArgs.set(0,par0);
        } else if ( useConsole ) {
            // Elsewhere a console run is wrapped in an iconified xterm with a scrollbar and 4096
            // saved lines, and -e runs the rest of the command.
            result.add("xterm");
            result.add("-iconic");
            result.add("-sb");
            result.add("-sl");
            result.add("4096");
            result.add("-e");
        }
        //--------- Now add java VM args
        result.addAll(extArgs);

        //---- Then the extra system properties and the JAR location with -jar upfront
        if ( additionalProps!=null ) {
            // Each property becomes one -Dname=value argument placed before -jar; entries whose
            // getProperty value is null are left out.
            Enumeration e = additionalProps.propertyNames();
            while( e.hasMoreElements() ) {
                String propName = (String)e.nextElement();
                String propValue = additionalProps.getProperty(propName);
                if ( propValue!=null ) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("-D").append(propName).append("=").append(propValue);
                    result.add(sb.toString());
                }
            }
        }
        // Anything after the JAR path would be read as program arguments, so -jar and the path
        // come last.
        result.add("-jar");
        result.add(jarLocation);

        ArrayList adjResult;
        if ( isWindows ) {
            // pause is passed as false and useConsole as isCtcLauncher, so a console launch first
            // changes into the executable's folder.
            adjResult = getWindowsArgs( result, false, useConsole, sysProps, fProofer );
        } else {
            adjResult = result;
        }
        return adjResult;
    }

    /**
     * Returns a new list in which an argument wrapped in one or more pairs of quotes keeps exactly
     * one pair, e.g. ""a b"" wrapped twice becomes "a b" wrapped once; each pass drops the first
     * and last characters.
     */
    private static ArrayList removeExcessQuotes( ArrayList args ) {
        ArrayList aux;
        if ( args==null ) {
            aux = null;
        } else {
            aux = new ArrayList( args.size() );
            Iterator it = args.iterator();
            while ( it.hasNext() ) {
                String arg = (String)it.next();
                boolean doubled = false;
                while ( arg.startsWith("\"") ) {
                    doubled = true;
                    arg = arg.substring(1,arg.length()-1);
                }
                if (doubled) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("\"").append(arg).append("\"");
                    arg = sb.toString();
                }
                aux.add(arg);
            }
        }
        return aux;
    }

    /**
     * Counts as Windows 9x when the name ends in none of the listed NT-family suffixes; false off
     * Windows.
     */
    protected static boolean isWin9x( String osName ) {
        return isWindows && !osName.endsWith("NT") && !osName.endsWith("2000") && !osName.endsWith("XP")
                && !osName.endsWith("Vista") && !osName.endsWith("2003") && !osName.endsWith("2008");
    }

    /** Create the batch file, and set up new args appropriate for Windows 9.x and NT archs
     * and return the list of args. */
    protected final ArrayList getWindowsArgs( ArrayList args, boolean pause, boolean isCtcLauncher,
            Properties props ) throws IOException {
        return getWindowsArgs(args,pause,isCtcLauncher,props,null);
    }

    protected final ArrayList getWindowsArgs( ArrayList args, boolean pause, boolean isCtcLauncher,
            Properties props, IFutureProofer fProofer ) throws IOException {
        String lineSeparator = props.getProperty("line.separator");
        String osName = props.getProperty("os.name");
        Properties envProps = getEnvVariables(props);
        String osEnv = envProps.getProperty(osEnvName);
        // The OS environment variable wins when present: "Windows_NT" means NT and any other value
        // means 9x; without it the os.name suffix test decides.
        boolean isWin9x = osEnv!=null ? !isNtArch(osEnv) : isWin9x(osName);

        ArrayList result = new ArrayList();
        FileWriter fw = null;
        try {
            StringBuffer sb = new StringBuffer( "@echo off" );
            sb.append(lineSeparator);
            // Windows 9x runs the script through command.com /C with a start /m line; NT-family
            // systems use cmd /c, unless pause is set, in which case the result holds only the
            // batch file path.
            if ( isWin9x ) {
                sb.append("start /m ");
                result.add( "command.com" );
                result.add( "/C" );
            } else if ( !pause ) {
                if ( isCtcLauncher ) {
                    File exeFile = new File( (String)args.get(0) );
                    String exeDir = exeFile.getParent();
                    sb.append("CD \"");
                    sb.append(exeDir).append("\"");
                    sb.append(lineSeparator);
                    // Changes the caller's list in place: after the CD line the executable is run
                    // by its bare name relative to that folder.
                    args.set( 0, ".\\"+exeFile.getName() );
                    sb.append("start /min cmd /c ");
                } else {
                    sb.append("start /B \"\"");
                }
                result.add("cmd");
                result.add("/c");
            }
            Iterator it = args.iterator();
            while( it.hasNext() ) {
                sb.append(" ");
                String auxStr = (String)it.next();
                // Arguments containing a space are quoted unless they already start with a quote,
                // so C:\Program Files\x.jar is written inside quotes.
                int index = auxStr.indexOf(' ');
                if ( index>=0 && !auxStr.startsWith("\"") ) {
                    sb.append("\"").append(auxStr).append("\"");
                } else {
                    sb.append(auxStr);
                }
            }
            // %* forwards any arguments given to the batch file on to the launched command.
            sb.append(" %*");
            sb.append( lineSeparator );
            String str = sb.toString();
            String tempDir = props.getProperty("java.io.tmpdir");
            // The file name is fixed, so each call overwrites the previous ctc.bat in the temp
            // folder.
            File tempFile = new File( tempDir, "ctc.bat" );
            if (fProofer!=null) {
                fProofer.writeFile(tempFile, str);
            } else {
                fw = new FileWriter(tempFile);
                fw.write( str );
                fw.flush();
            }
            // The canonical path becomes the last element, after any shell prefix, e.g. cmd, /c,
            // then the path of ctc.bat.
            String fileName = tempFile.getCanonicalPath();
            result.add(fileName);
        } finally {
            // Only the local writer is closed here; a failure while closing is ignored.
            if ( fw!=null ) {
                try { fw.close(); } catch ( IOException e ) {}
            }
        }
        return result;
    }
}
