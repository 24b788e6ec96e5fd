/*
 * Holds one log entry (a description, an optional exception, a type, a creation time and an
 * optional Swing Action) plus an ordered list of child entries, so a tree of details can be built
 * first and printed later. prettyPrint walks that tree depth-first through printDl, giving each
 * level three more spaces of indent and printing any exception's stack trace beneath its entry.
 */
package sellatix.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;

/**
 *  This class allows defering printing
 * a log with any level of details and possibly
 * stack traces until it is appropriate.
 */
public class DetailedLog {
    private String desc;
    private Exception exc;
    private long time;
    /**
     * Child entries in insertion order; stays null until a child is added or getChildren is
     * called, so entries without children hold no list.
     */
    private List list;
    private int type;
    private Action action;

    /**
     * Severity levels in rising order; any other int given to the constructor or setType is stored
     * as DL_NONE.
     */
    public static final int DL_NONE = 0;
    public static final int DL_INFO = 1;
    public static final int DL_WARNING = 2;
    public static final int DL_ERROR = 3;

    private static final String INDENT = "   ";

    public DetailedLog( int type ) {
        this(type,null,null);
    }

    public DetailedLog( String desc ) {
        this(DL_NONE,desc,null);
    }

    public DetailedLog( int type, String desc ) {
        this(type,desc,null);
    }

    /**
     * Every other constructor delegates here; the timestamp is taken now and only changes later
     * through updateTime.
     */
    public DetailedLog( int type, String desc, Exception e ) {
        this.desc = desc;
        this.exc = e;
        this.time = System.currentTimeMillis();
        // Out-of-range types fall back, so a type of 7 or -1 is stored as DL_NONE (0).
        if ( type<DL_NONE||type>DL_ERROR ) {
            type = DL_NONE;
        }
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc( String desc ) {
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public void setType( int type ) {
        if ( type<DL_NONE||type>DL_ERROR ) {
            type = DL_NONE;
        }
        this.type = type;
    }

    public Exception getException() {
        return exc;
    }

    public void setException( Exception e ) {
        this.exc = e;
    }

    public long getTime() {
        return time;
    }

    public void updateTime() {
        time = System.currentTimeMillis();
    }

    public void setAction( Action action ) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    public void addChild( DetailedLog dl ) {
        if ( dl!=null ) {
            if ( list==null ) {
                list = new LinkedList();
            }
            list.add(dl);
        }
    }

    /**
     * The first collection is copied into a new list, so later changes to the caller's collection
     * don't reach this entry; later calls append to it.
     */
    public void addChild( Collection dls ) {
        if ( dls!=null ) {
            if ( list==null ) {
                list = new LinkedList(dls);
            } else {
                list.addAll(dls);
            }
        }
    }

    /**
     * Returns the live list, creating an empty one if needed, so callers may add to or clear it
     * directly.
     */
    public List getChildren() {
        if ( list==null ) {
            list = new LinkedList();
        }
        return list;
    }

    public void clear() {
        if ( list!=null ) {
            list.clear();
        }
    }

    public int getChildCount() {
        if ( list==null ) {
            return 0;
        }
        return list.size();
    }

    public String toString() {
        return getDesc();
    }

    public void prettyPrint( PrintWriter pw ) {
        printDl( pw, "" );
    }

    /**
     * String.valueOf makes a null description print as "null"; an attached action's NAME value is
     * appended in brackets.
     */
    private void printDl( PrintWriter pw, String prefix ) {
        String desc1 = String.valueOf(desc);
        if ( action!=null ) {
            desc1 += "[action: "+action.getValue(Action.NAME)+"]";
        }
        printShift( pw, desc1, prefix );
        String newPrefix = null;
        if ( exc!=null ) {
            // printShift has already ended the description line, so this adds a blank line before
            // the stack trace, which is indented one level deeper than the entry.
            pw.println();
            StringWriter sw = new StringWriter();
            exc.printStackTrace( new PrintWriter(sw) );
            newPrefix = prefix + INDENT;
            printShift2( pw, sw.toString(), newPrefix );
        }
        List childs = getChildren();
        int childCount = childs.size();
        if ( childCount>0 ) {
            if ( newPrefix==null ) {
                newPrefix = prefix + INDENT;
            }
            Iterator it = childs.iterator();
            while( it.hasNext() ) {
                // Each child is preceded by a blank line and printed recursively with the deeper
                // prefix.
                pw.println();
                DetailedLog child = (DetailedLog)it.next();
                child.printDl(pw,newPrefix);
            }
        }
    }

    /**
     * Prints each newline-separated line behind the prefix, so "a\nb" prints prefix+"a" then
     * prefix+"b"; text ending in a newline yields one last line holding just the prefix.
     */
    private void printShift( PrintWriter pw, String text, String prefix ) {
        int start = 0;
        while( true ) {
            pw.print( prefix );
            int end = text.indexOf( '\n', start );
            if ( end<0 ) {
                pw.println( text.substring(start) );
                break;
            } else {
                pw.println( text.substring(start,end) );
                start = end + 1;
            }
        }
    }

    /**
     * Works like printShift, but a tab at the very start of a line is swapped for INDENT, so a
     * stack-trace line "\tat X.y" comes out as prefix followed by "   at X.y"; tabs elsewhere are
     * kept.
     */
    private void printShift2( PrintWriter pw, String text, String prefix ) {
        int start = 0;
        while( true ) {
            pw.print( prefix );
            int pos = text.indexOf( '\t', start );
            if ( pos==start ) {
                pw.print(INDENT);
                start++;
            }
            int end = text.indexOf( '\n', start );
            if ( end<0 ) {
                pw.println( text.substring(start) );
                break;
            } else {
                pw.println( text.substring(start,end) );
                start = end + 1;
            }
        }
    }
}
