package sellatix.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Hierarchical debug tool. Every KDebug object has a name and a parent, forming a tree
 * below {@link #root}; objects can be addressed by the "named path" of their names.
 *
 * <B>Features:</B><BR>
 * <B>Compound names</B> - names may be built from several parts joined with ':'<BR>
 * <B>Runtime Diag</B> - implementing <b>IDebugDiag</b> interface allows Object
 * to self diagnose.<BR>
 * <B>Listing</B> - list keys/subkeys at any node for a given prefix<BR>
 * <B>ClassLoader cleanup</B> - objects loaded by a given ClassLoader can be removed
 * from the tree<BR>
 * <B>Reflective Help Dialog</B> - public final void methods are exposed as commands<BR>
 * <B>Built-in Log levels</B>
 */
public class KDebug extends Observable implements Comparable {

    //    /////////////////////////////////////////////////////////////////////////////////////////////////
  //    //FINAL VARIABLES
  //    /////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Shared empty array passed to {@link Collection#toArray(Object[])}.
     * <i><B>Do Not</B></i> modify this array as it is shared.<BR>
     * Example: <BR>
     * <code>coll.toArray(KDebug.KDebugArrayTemplate);</code>
     */
    protected static final KDebug[] KDebugArrayTemplate = new KDebug[0];

    /**
     * Log level applied when an object is switched on.
     */
    protected static LogLevel DefaultLogLevel = LogLevel.FINE;

    /**
     * Log level for this object.
     */
    protected LogLevel myLogLevel = LogLevel.SEVERE;
    /**
     * Begin the "help description" in this column.
     */
    private final static int HELP_COL_OFFSET = 30;
    /**
     * Root of the KDebug tree; used as default parent and for all display output.
     */
    public static KDebug root;
    /**
     * This flag controls whether listings include duplicate names.
     */
    protected static boolean listDup = true;

    /**
     * Control flag determining whether debug statements are 
     * displayed for this object.
     */
    public boolean on;
    /**
     * Name used to display the object; appended to parent to list
     * a full name of this object.
     */
    protected String nameHeader;

    /**
     * Created on demand, map containing the commands registered on this object.
     */
    private TreeMap methods;
    /**
     * Whether this object's own methods have already been registered as commands.
     */
    private boolean localScanned = false;
    /**
     * Internal StringBuilder to accumulate data put into this object via
     * {@link #print(String)} and {@link #println(String)} methods.
     */
    private StringBuilder temp = new StringBuilder();
    /**
     * Parent {@link KDebug} or null if root
     */
    private KDebug parent;
    /**
     * Argument for {@link #getDebugFriendlyName(int, String)}
     */
    public static final int ALL_BUT_SPACES = 0;
    /**
     * Argument for {@link #getDebugFriendlyName(int, String)}
     */
    public static final int ALPHANUMERIC_ONLY = 1;
    /**
     * Child {@link KDebug} references.
     */
    private TreeSet children;
    /********************* Default KDebug command help strings ***********************/
    /**
     * Help string for the {@link #set()} command; {@value #Hset}
     */
    public final static String Hset = "Set (enable) trace";
    /**
     * Help string for the {@link #setLogLevel} command; {@value #HsetLogLevel}
     */
    public final static String HsetLogLevel = "Set logging level (OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST) and enable tracing";
    /**
     * Help string for the {@link #setLogLevelChildren} command; {@value #HsetLogLevelChildren}
     */
    public final static String HsetLogLevelChildren = "Set logging level for descendants";
    /**
     * Help string for the {@link #showLogLevel} command; {@value #HshowLogLevel}
     */
    public final static String HshowLogLevel = "Display the current logging level";
    /**
     * Help string for the {@link #unset()} command; {@value #Hunset}
     */
    public final static String Hunset = "Unset (disable) trace";
    /**
     * Help string for the {@link #unsetChildren()} command; {@value #HunsetChildren}
     */
    public final static String HunsetChildren = "Unset (disable) trace for all descendants";
    /**
     * Help string for the {@link #setChildren()} command; {@value #HsetChildren}
     */
    public final static String HsetChildren = "Set (enable) trace for all descendants";
    /**
     * Help string for the {@link #list()} command; {@value #Hlist}
     */
    public final static String Hlist = "List all child debug keys";
    /**
     * Help string for the {@link #listSetKeys()} command; {@value #HlistSetKeys}
     */
    public final static String HlistSetKeys = "List all descendant debug keys that are set";
    /**
     * Help string for the {@link #help()} command; {@value #Hhelp}
     */
    public final static String Hhelp = "This help message";
    /**
     * Help string for the {@link #treeList()} command; {@value #HtreeList}
     */
    public final static String HtreeList = "Display descendants in a tree format";
    /**
     * Help string for the {@link #grep(String)} command; {@value #Hgrep}
     */
    public final static String Hgrep = "Display all descendants containing a string";
    //    /////////////////////////////////////////////////////////////////////////////////////////////////
  //    //CONSTRUCTORS
  //    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a KDebug object below the given parent.
     *
     * @param p     parent; if null, {@link #root} is used
     * @param names name parts, joined with ':' if more than one
     * @param trace true if tracing is enabled
     */
    public KDebug(KDebug p, String[] names, boolean trace) {
        // names must be non-null and non-empty; an empty array fails inside getCompoundName at
        // names[0]. A single element skips joining.
        if (names.length == 1) {
            init(p, names[0], trace);
        } else {
            init(p, getCompoundName(names), trace);
        }
    }

    /**
     * Returns an appended String consisting of member Strings in the given array, appended
     * with ':' as a separator.
     *
     * @param names Strings to append
     * @return appended String
     */
    private static String getCompoundName(String[] names) {
        if (names == null) {
            return null;
        }
        // Example: {"Net", "Tcp"} becomes "Net:Tcp", and the spaces are then stripped by init.
        final StringBuilder b = new StringBuilder(names[0]);
        for (int i = 1; i < names.length; i++) {
            b.append(":");
            b.append(names[i]);
        }
        return b.toString();
    }

    /**
     * Similar to {@link #KDebug(KDebug, String[], boolean)} with trace off.
     */
    public KDebug(KDebug p, String[] names) {
        this(p, names, false);
    }

    /**
     * Similar to {@link #KDebug(KDebug, String[], boolean)} with a single name.
     */
    public KDebug(KDebug p, String name, boolean trace) {
        this(p, new String[]{name}, trace);
    }

    /**
     * Similar to {@link #KDebug(KDebug, String, boolean)} with trace off.
     */
    public KDebug(KDebug p, String name) {
        this(p, name, false);
    }

    /**
     * Creates a KDebug object below {@link #root}.
     *
     * @param names name parts, joined with ':' if more than one
     * @param trace true if tracing is enabled
     */
    public KDebug(String[] names, boolean trace) {
        this(root, names, trace);
    }

    /**
     * Similar to {@link #KDebug(String[], boolean)} with trace off.
     */
    public KDebug(String[] names) {
        this(root, names, false);
    }

    /**
     * Similar to {@link #KDebug(String[], boolean)} with a single name.
     */
    public KDebug(String name, boolean trace) {
        this(new String[]{name}, trace);
    }

    /**
     * Similar to {@link #KDebug(String, boolean)} with trace off.
     */
    public KDebug(String name) {
        this(name, false);
    }

    /**
     * Performs object initialization.
     *
     * @param p     this is the parent KDebug; if null, parent is root; if root
     *              is still null, no parent is set.
     *              This is called from the constructor.
     * @param name  the object's name
     * @param trace true if the object is on/in trace mode
     */
    private void init(KDebug p, String name, boolean trace) {
        final String finalString = getDebugFriendlyName(ALL_BUT_SPACES, name);
        on = trace;
        // Tracing on starts at DefaultLogLevel and off starts at OFF; setLogLevel also sets on to
        // match.
        if (on) {
            setLogLevel(DefaultLogLevel);
        } else {
            setLogLevel(LogLevel.OFF);
        }
        // The name is assigned before addChild because the parent's TreeSet orders children
        // through compareTo, which reads nameHeader.
        nameHeader = finalString;
        // If root is still null, the object stays unparented until setParentIfNeeded is called.
        if (p == null) {
            p = root;
        }
        if (p != null) {
            parent = p;
            parent.addChild(this);
        }
    }


    /**
     * Only works if no parent is set yet - if the parent is null, it sets it
     * to the given object and registers this object as its child.
     */

    public void setParentIfNeeded(KDebug p) {
        // This has no effect once a parent exists or when p is null; it never moves an object
        // between parents.
        if (parent == null && p != null) {
            parent = p;
            parent.addChild(this);
        }
    }

    /**
     * Updates the object's name
     *
     * @param newName name parts, joined with ':'
     */
    public void setName(String[] newName) {
        setName(getCompoundName(newName));
    }

    /**
     * Updates the object's name and re-registers it with its parent
     * (or {@link #root} if it has none).
     *
     * @param newName name to set
     */
    public void setName(final String newName) {
        final String s = getDebugFriendlyName(ALL_BUT_SPACES, newName);
        if (nameHeader.equals(s)) {
            return;
        }
        // The child set is ordered by name plus hash code, so this object has to leave its
        // parent's set before the name changes and rejoin after it. Removing it after the rename
        // would search under the wrong key and leave a stale entry behind.
        if (parent != null) {
            parent.removeChild(this);
        }
        nameHeader = s;
        // An unparented object is attached to root on rename, provided root exists.
        if (parent == null) {
            parent = root;
        }
        if (parent != null) {
            parent.addChild(this);
        }
    }

    /**
     * Removes this object from its parent and drops all child references.
     * <b>The <code>dispose</code> variant <i>does not</i> compare ClassLoaders</b>
     */
    public void dispose() {
        if (parent != null) {
            parent.removeChild(this);
        }
        if (children != null) {
            synchronized (children) {
                children.clear();
            }
        }
    }

    /**
     * Recursively tests KDebug children against the supplied
     * classloader and removes those children that are loaded by the
     * same ClassLoader.
     *
     * @param cl ClassLoader used to test if child objects are loaded by the given ClassLoader
     */
    public void disposeClassLoader(ClassLoader cl) {
        if (children != null) {
            synchronized (children) {
                final Iterator iter = children.iterator();
                while (iter.hasNext()) {
                    final KDebug child = (KDebug) iter.next();
                    child.disposeClassLoader(cl); //recursive call to destroy descendants;  remember, the tree is different than the class hierarchy.
                    // Removal goes through the iterator, which TreeSet allows during iteration;
                    // calling removeChild here would make the iteration fail with
                    // ConcurrentModificationException.
                    if (child.getClass().getClassLoader() == cl) {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Dispose of KDebug objects loaded by the same ClassLoader as this object.
     */
    public synchronized void disposeSameClassLoaderObjects() {
        // The walk starts from root, so matching objects anywhere in the tree are removed. Root
        // itself is never tested, and it must be non-null.
        root.disposeClassLoader(getClass().getClassLoader());
    }

    //    /////////////////////////////////////////////////////////////////////////////////////////////////
  //    //ACCESSORS
  //    /////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean on() {
        return on;
    }

    /**
     * Orders KDebug objects by their key value ({@link #getKeyValue()}).
     *
     * @param o the Object to be compared.
     * @return the key value comparison, or -1 if the object is not a KDebug
     */
    public int compareTo(Object o) {
        if (o instanceof KDebug) {
            // Keys are the name followed by the hex hash code, so two objects with the same name
            // still sort as distinct entries in a child set, grouped together by name.
            return getKeyValue().compareTo(((KDebug) o).getKeyValue());
        } else {
            return -1;
        }
    } //end compareTo

    //    /////////////////////////////////////////////////////////////////////////////////////////////////
  //    //PROTECTED METHODS
  //    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns this object's name.
     *
     * @return the name set via constructor or {@link #setName(java.lang.String[])}
     */
    protected String getName() {
        return nameHeader;
    }

    /**
     * Returns the full name of this object (from the root).
     *
     * @return this object's path from the root
     */
    protected String getFullName() {
        // Direct children of root get a bare name, and deeper objects get a dot path. Example:
        // root > Net > Tcp gives "Net.Tcp". Root and unparented objects give "".
        if (parent != null) {
            if (parent == root) {
                return nameHeader;
            } else {
                return parent.getFullName() + "." + nameHeader;
            }
        } else {
            return "";
        }
    }

    /**
     * Processes a String giving it an acceptable name format.
     *
     * @param flag one of { {@link #ALL_BUT_SPACES} or
     *             {@link #ALPHANUMERIC_ONLY} }
     * @param s    name to transform; null yields "NULL"
     */
    public static String getDebugFriendlyName(int flag, String s) {
        final StringBuilder sb = new StringBuilder();
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                final char tmp = s.charAt(i);
                // Any flag value other than ALPHANUMERIC_ONLY behaves like ALL_BUT_SPACES, which
                // drops only the ' ' character. Example: "My Key-1" becomes "MyKey-1" with
                // ALL_BUT_SPACES and "MyKey1" with ALPHANUMERIC_ONLY.
                boolean b = (flag == ALPHANUMERIC_ONLY) ? Character.isLetterOrDigit(tmp) : (tmp != ' ');
                if (b) {
                    sb.append(tmp);
                }
            } //end for
        } else {
            sb.append("NULL");
        }
        return sb.toString();
    } //end getDebugFriendlyName

    /**
     * Key is a compound of the name followed by the hex hash code.<BR>
     * Example: <code>RootA805a033a</code>
     *
     * @return key as described in the summary
     */
    protected String getKeyValue() {
        // Example: name "Root" with hashCode 0x805a033a gives "Root805a033a". Children are sorted
        // by this string, so a rename changes an object's sort position.
        return nameHeader + Integer.toHexString(hashCode());
    }

    /**
     * Test whether this object's name matches a pattern. The only pattern supported besides
     * an exact name is "prefix*", which matches names starting with the prefix (case sensitive).
     *
     * @param s pattern string to match
     * @return true if the name matches, false otherwise.
     */
    public boolean matches(String s) {
        boolean success = false;
        String pre = null;
        int len = 0;
        // s must not be null. Matching here is case sensitive, unlike the child lookups used by
        // apply.
        if (s.endsWith("*")) {
            pre = s.substring(0, s.length() - 1);
            // The prefix length is clamped to the name length only so substring cannot throw; a
            // prefix longer than the name still fails the equals test. Example: "abcd*" against
            // "ab" compares "ab" with "abcd". A bare "*" matches every name.
            len = (pre.length() > getName().length()) ? getName().length() : pre.length();
        }
        if (getName().equals(s) || (pre != null && getName().substring(0, len).equals(pre))) {
            success = true;
        }
        return success;
    }

    /**
     * Uses {@link #printHelp(String, String)} to display the registered commands.
     */
    protected void printLocalMethods() {
        scanMethods();
        for (Object object : methods.values()) {
            DebugCmd cmd = (DebugCmd) object;
            cmd.printHelpString();
        }
    }

    /**
     * Prints command and optional help text, the help starting at a fixed column.
     *
     * @param command command to print
     * @param help    optional help text to print out
     * @see #HELP_COL_OFFSET
     */
    protected void printHelp(String command, String help) {
        final StringBuilder b = new StringBuilder("  " + command);
        // A command wider than the help column is printed alone, and its help then starts at
        // column 30 on the next line. Example: "  list" is padded to 30 characters and followed by
        // "(List all child debug keys)".
        if (b.length() > HELP_COL_OFFSET) {
            root.display(b.toString());
            b.setLength(0);
        }
        if (help != null && help.length() > 0) {
            while (b.length() < HELP_COL_OFFSET) {
                b.append(' ');
            }
            b.append("(");
            b.append(help);
            b.append(")");
        }
        root.display(b.toString());
    }

    //  /////////////////////////////////////////////////////////////////////////////////////////////////////////
  //  //PUBLIC METHODS FOR LOGGING
  //  /////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Similar to {@link System#out} method of the same name, <code>print</code> does not add a newline character.
     * The text is collected and issued with the next {@link #println(String)} call.
     *
     * @param s string to print
     */
    public void print(String s) {
        temp.append(s);
    }

    /**
     * Similar to {@link System#out} method of the same name.
     *
     * @param s String to print
     * @see #print(String)
     */
    public void println(String s) {
        String outS = null;
        final StringBuilder b = temp;
        // Text gathered by print() is prefixed to s and emitted as one line. Example: print("a=")
        // then println("3") emits "a=3".
        if (b.length() > 0) {
            b.append(s);
            outS = b.toString();
        } else {
            outS = s;
        }
        if (on()) {
            String fullname = getFullName();
            if (root != null) {
                root.display(fullname, outS);
            } else if (fullname != null && fullname.length() > 0) {
                System.out.println(fullname + " - " + outS);
            } else {
                System.out.println(outS);
            }
        } else {
            // When tracing is off the text still goes through logMessage at FINE, so root's
            // preLogMessage hook sees it. It is displayed only if the level check there passes.
            logMessage(outS, LogLevel.FINE);
        }
        // The print buffer is cleared whether or not anything was displayed, so text from print()
        // never carries past one println().
        b.setLength(0);
    }

    public static void printStackTrace(Throwable e) {
        // Without root, only the throwable's toString is printed, not its stack trace.
        // rootPrintStackTrace does nothing in KDebug itself, so the output depends on root's
        // class.
        if (root != null) {
            root.rootPrintStackTrace(e);
        } else {
            System.out.println(e);
        }
    }

    /**
     * Hook for printing a stack trace; does nothing by default.
     *
     * @param e Exception to print
     */
    public void rootPrintStackTrace(Throwable e) {
    }

    /**
     * Display text using the <code>display</code> method of {@link #root}.
     *
     * @param s what to display
     */

    public void display(String s) {
        // This always delegates to root, so root must be set before display is called.
        root.display(s);
    }

    /**
     * Similar to <code>display</code> except that display includes an additional prefix
     *
     * @param prefix the prefix
     * @param s      the string to print
     */
    public void display(String prefix, String s) {
        root.display(prefix, s);
    }

    //  /////////////////////////////////////////////////////////////////////////////////////////////////////////
  //  //DUMP
  //  /////////////////////////////////////////////////////////////////////////////////////////////////////////
    void printTable(Iterator iter) {
        root.printTable(iter);
    }

    /**
     * Called on {@link #root} whenever a child is added anywhere in the tree.
     */
    protected void newInstanceAdded(KDebug debug) {
    }

    /**
     * Returns a String converted to upper case by {@link Locale#ENGLISH}.
     *
     * @param s String to convert
     * @return upper case converted String
     */
    protected static String toUpperCase(String s) {
        // Locale.ENGLISH keeps upper-casing independent of the default locale, so "i" always
        // becomes "I" and not the dotted capital used in Turkish.
        return s.toUpperCase(Locale.ENGLISH);
    }

    //    /////////////////////////////////////////////////////////////////////////////////////////////////
  //    //COMMANDS
  //    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Applies a command given as a list of Strings. The String at <code>pos</code> is first
     * matched against child names (exact, then prefix); matching children get the rest of the
     * arguments. If no child handles it, the local commands are tried, their arguments parsed
     * by {@link #parseArgs parseArgs}.
     *
     * @param args the arguments to the command
     * @param pos  the position in the arguments array
     * @return true if found
     */
    boolean apply(String[] args, int pos) {
        String tmp;
        // An exhausted argument list or "?" shows help and counts as handled.
        if (args.length == pos || args[pos].equals("?")) {
            help(); //No additional arguments left, do help
            return true; //<-- we are done
        }
        tmp = toUpperCase(args[pos]); //get the string, & upper it
        //first look at children
        boolean b = false;
        // Children are matched before local commands, so a child whose name starts with a command
        // word takes precedence over that command. Exact matches suppress prefix matches, and
        // every matching child receives the remaining arguments.
        Collection c = getChildrenExactMatch(tmp);
        if (c.size() == 0) {
            c = getChildren(tmp, true);
        } //try to match children
        for (Object object : c) {
            KDebug debug = (KDebug) object;
            if (debug.apply(args, pos + 1)) {
                b = true;
            }
        }
        if (b) {
            return true;
        } //<-- we are done
        //now try local ones
        scanMethods();
        // Local commands are tried in TreeMap key order. The first one whose name the token
        // prefixes and whose arguments parse wins. For the token "set" with no further arguments,
        // set() is reached before setChildren() because "set" sorts first.
        for (Object object : methods.values()) {
            DebugCmd cmd = (DebugCmd) object;
            // A command that throws is reported, and the search continues with the next registered
            // command.
            try {
                if (cmd.exec(args, pos)) {
                    return true; //<-- we are done
                }
            } catch (Exception e) {
                printStackTrace(e);
            }
        }
        return false;
    } //end apply

    /**
     * Registers this object's own commands on first use.
     */
    private void scanMethods() {
        // This runs once per object. If another proxy registered a clashing name first, this
        // object's own method takes the suffixed key.
        if (localScanned == false) {
            addCommands(this);
            localScanned = true;
        }
    }

    /**
     * Use reflection to add all of the Object's eligible methods as commands.
     * The help text is taken from a public String field named "H" + method name, if present.
     *
     * @param o the object to search for methods
     */
    public void addCommands(Object o) {
        // getMethods returns only public methods, inherited ones included, so a subclass's public
        // final void methods become commands too.
        final Method[] methods = o.getClass().getMethods();
        Field field;
        String help;
        for (int i = 0; i < methods.length; i++) {
            if (isEligible(methods[i])) {
                help = null;
                final String fieldname = "H" + methods[i].getName();
                try {
                    // getField throws when no "H" field exists; the exception is swallowed and the
                    // command is added without help. A non-String field is skipped the same way.
                    field = o.getClass().getField(fieldname);
                    if (field != null && field.getType() == String.class) {
                        help = (String) field.get(o);
                    }
                } catch (Exception e) {
                }
                addCommand(o, methods[i], help);
            }
        }
    }

    /**
     * Add the reflected proxy and method to the KDebug Object.
     *
     * @param o          the object to add
     * @param methodName the method (reflected object) to add
     * @param help       the command help description
     */
    public void addCommand(Object o, String methodName, String help) {
        final Method[] methods = o.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            // Only the first method with this name is added; further overloads are not.
            if (methods[i].getName().equals(methodName)) {
                addCommand(o, methods[i], help);
                return;
            }
        }
        severe("addCommand cannot find method " + methodName + " in proxy " + o);
    }

    /**
     * Release registered proxy.
     *
     * @param o proxy to release
     */
    public synchronized void removeCommands(Object o) {
        if (methods == null) {
            return; //don't create
        }
        Object tmpObject;
        DebugCmd tmpcmd;
        final Iterator iter = methods.keySet().iterator();
        while (iter.hasNext()) {
            tmpObject = iter.next();
            tmpcmd = (DebugCmd) methods.get(tmpObject);
            // Proxies are compared by identity. Entries whose proxy was collected have a null
            // proxy and are removed only when o is null.
            if (tmpcmd.getProxy() == o) {
                iter.remove();
            }
        }
    }

    public synchronized void removeCommand(Object o, String methodName) {
        if (methods == null) {
            return; //don't create
        }
        Object tmpObject;
        DebugCmd tmpcmd;
        final Iterator iter = methods.keySet().iterator();
        while (iter.hasNext()) {
            tmpObject = iter.next();
            tmpcmd = (DebugCmd) methods.get(tmpObject);
            // At most one entry is removed, the first in key order.
            if (tmpcmd.getProxy() == o && tmpcmd.getName().equals(methodName)) {
                iter.remove();
                return;
            }
        }
    }

    /**
     * Add the reflected proxy and method to the KDebug Object.
     *
     * @param obj    the object to add
     * @param method the method (reflected object) to add
     * @param help   the command help description
     */
    public synchronized void addCommand(Object obj, Method method, String help) {
        // The map is created lazily; removeCommands and removeCommand return early rather than
        // create it.
        if (methods == null) {
            methods = new TreeMap();
        }
        String name = method.getName();
        int index = 0;
        // Overloads and repeated registrations get a numeric suffix: the first "list" keeps its
        // name, the next becomes "list0", then "list1". Which overload gets which key follows
        // getMethods order, which Java does not specify.
        while (methods.containsKey(name)) {
            name = method.getName() + index;
            index++;
        }
        methods.put(name, new DebugCmd(obj, method, help));
    }

    /**
     * Check whether the parameterized method is eligible to be used within KDebug.
     *
     * @param method the reflected Method Object
     * @return if the given Method should be included in KDebug
     */
    private boolean isEligible(Method method) {
        // Object's public final void methods (wait, notify, notifyAll) would otherwise qualify,
        // hence the declaring-class check.
        return Modifier.isPublic(method.getModifiers()) &&
                Modifier.isFinal(method.getModifiers()) &&
                method.getDeclaringClass() != Object.class &&
                method.getReturnType() == void.class;
    }

    /**
     * Parses the Strings from <code>offset</code> on into arguments for the given method.
     * Supported parameter types are int, boolean (ON/TRUE, OFF/FALSE) and String.
     *
     * @param method Method to check and match against the arguments
     * @param args   strings to parse for matching to the given method
     * @param offset offset into the args array
     * @return Array of arguments that can be handed into the reflected method
     * via Method.invoke, or null if the arguments do not match.
     */
    private Object[] parseArgs(Method method, String[] args, int offset) {
        Object[] rtnval = null;
        final Class[] paramTypes = method.getParameterTypes();
        // The argument count must equal the parameter count exactly. Example: setLogLevel(String)
        // with remaining args {"FINE"} yields {"FINE"}; with zero or two args it yields null.
        if (args.length - offset == paramTypes.length) {
            try {
                rtnval = new Object[paramTypes.length];
                String s;
                for (int i = 0; i < paramTypes.length; i++) {
                    s = args[i + offset];
                    if (paramTypes[i] == int.class) {
                        rtnval[i] = Integer.valueOf(s);
                    } else if (paramTypes[i] == boolean.class) {
                        if (isTrue(s)) {
                            rtnval[i] = new Boolean(true);
                        } else if (isFalse(s)) {
                            rtnval[i] = new Boolean(false);
                        } else {
                            return null;
                        }
                    } else if (paramTypes[i] == String.class) {
                        rtnval[i] = s;
                    } else {
                        // Any other parameter type makes the method unreachable from apply, since
                        // parsing always fails for it.
                        return null;
                    }
                } //end for
            } catch (Exception e) { //Integer.valueOf failure
                // A non-numeric string for an int parameter ends up here, so the method is skipped
                // instead of the exception propagating.
                rtnval = null;
            }
        }
        return rtnval;
    }

    //  /////////////////////////////////////////////////////////////////////////
  //  //PRIVATE METHODS FOR GET/SET
  //  /////////////////////////////////////////////////////////////////////////

    /**
     * Simple <code>on</code>/<code>off</code> method that allows subclasses to perform
     * special actions if needed.
     *
     * @param on true if trace is on
     */
    public void set(boolean on) {
        this.on = on;
        if (on) {
            // Switching on always resets the level to DefaultLogLevel, discarding any level set
            // earlier.
            myLogLevel = DefaultLogLevel;
        } else {
            myLogLevel = LogLevel.OFF;
        }
    }

    /**
     * Returns <code>status()</code> followed by {@link #getName()}.
     */
    public String toString() {
        return status() + getName();
    }

    /*******************************************************************/
  /******************************* children **************************/
  /*******************************************************************/
    private boolean isTrue(String s) {
        return s.equalsIgnoreCase("ON") || s.equalsIgnoreCase("TRUE");
    }

    private boolean isFalse(String s) {
        return s.equalsIgnoreCase("OFF") || s.equalsIgnoreCase("FALSE");
    }

    /**
     * Adds the given KDebug child to this object and notifies {@link #root}.
     *
     * @see #newInstanceAdded(KDebug)
     */
    public void addChild(KDebug newKDebug) {
        // The set is created under this object's lock so two concurrent first adds cannot create
        // two sets. Later adds lock the set itself, the same monitor the traversals use.
        synchronized (this) {
            if (children == null) {
                children = new TreeSet();
            }
        }
        synchronized (children) {
            children.add(newKDebug);
        }
        if (root != null) {
            // Root is notified for every add, including the re-add performed by setName.
            root.newInstanceAdded(newKDebug);
        }
    }

    /**
     * Convenience method to remove a child Debug object
     *
     * @param o Object to pull from list, if it is a direct descendant
     */
    public void removeChild(KDebug o) {
        if (children != null) {
            synchronized (children) {
                // Removal finds the entry through compareTo, so it only works while the child's
                // name is still the one it was inserted under.
                children.remove(o);
            }
        }
    }

    /**
     * Returns the first direct child of this KDebug object whose name equals the given key.
     *
     * @param key name of the child to lookup
     * @return child <code>KDebug</code> or <code>null</code> if no such child exists
     */
    public KDebug getChild(String key) {
        if (children != null) {
            synchronized (children) {
                Iterator iter = children.iterator();
                KDebug child;
                while (iter.hasNext()) {
                    child = (KDebug) iter.next();
                    // This lookup is case sensitive, unlike getChildrenExactMatch, and the first
                    // match in key order wins.
                    if (child.getName().equals(key)) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the direct descendants of this object, or an empty list if there are none.
     *
     * @param withDupKeys true if the list does <B>not</B> filter like names
     * @return Empty list if no descendant instances currently exist.
     * @see #listDup
     */
    public Collection getChildren(boolean withDupKeys) {
        if (children != null) {
            if (withDupKeys) {
                // This returns the live child set itself, not a copy; other methods lock on it
                // while iterating.
                return children;
            } else {
                return filterOutDup(children);
            }
        } else {
            return new LinkedList();
        }
    }

    /**
     * Returns the direct children whose name equals the given key (ignoring case), or the empty list if none.
     *
     * @param key key to scan for (exact match)
     * @return LinkedList containing member KDebug objects or empty
     */
    public Collection getChildrenExactMatch(String key) {
        LinkedList goodKeys = new LinkedList();
        //look at direct descendants only
        KDebug child;
        if (children != null) {
            synchronized (children) {
                Iterator iter = children.iterator();
                while (iter.hasNext()) {
                    child = (KDebug) iter.next();
                    if (child.getName().equalsIgnoreCase(key)) {
                        goodKeys.add(child);
                    }
                }
            }
        }
        return goodKeys;
    }

    /**
     * Recursively look for KDebug descendants whose name equals the given key (ignoring case).
     *
     * @param key exact key to find in all descendant KDebug lists
     * @return copy of list as a LinkedList
     */
    public Collection getChildrenExactMatchRecursive(String key) {
        LinkedList goodKeys = new LinkedList();
        KDebug child;
        if (children != null) {
            synchronized (children) {
                Iterator iter = children.iterator();
                while (iter.hasNext()) {
                    child = (KDebug) iter.next();
                    if (child.getName().equalsIgnoreCase(key)) {
                        goodKeys.add(child);
                    }
                    goodKeys.addAll(child.getChildrenExactMatchRecursive(key));
                }
            }
        }
        return goodKeys;
    }

    /**
     * Returns the direct descendants whose names start with the given key (case-insensitive),
     * as a shallow copy.
     *
     * @param key         prefix matched in a case-insensitive fashion
     * @param withDupKeys true if the list is <B>not</B> filtered to remove like named items
     * @return LinkedList containing descendant KDebug objects or empty
     */
    public Collection getChildren(String key, boolean withDupKeys) {
        //look at direct descendants only
        LinkedList goodKeys = new LinkedList();
        KDebug child;
        final String uppercasedKey = toUpperCase(key);
        if (children != null) {
            synchronized (children) {
                Iterator iter = children.iterator();
                while (iter.hasNext()) {
                    child = (KDebug) iter.next();
                    // An empty key matches every child.
                    if (toUpperCase(child.getName()).startsWith(uppercasedKey)) {
                        goodKeys.add(child);
                    }
                }
            }
        }
        if (!withDupKeys) {
            return filterOutDup(goodKeys);
        } else {
            return goodKeys;
        }
    }

    /**
     * Filter to remove KDebug objects with like names (case-insensitive);
     * of objects with the same name, the last one found is kept.
     *
     * @param col Collection of KDebug objects to filter.
     * @return Collection sorted by name without duplicates.
     */
    private Collection filterOutDup(Collection col) {
        TreeMap map = new TreeMap();
        KDebug currentDebug;
        Iterator iter = col.iterator();
        while (iter.hasNext()) {
            currentDebug = (KDebug) iter.next();
            // Names are compared upper-cased and a later entry replaces an earlier one. Of
            // duplicate names, the child with the larger key survives, which depends on its hash
            // code. The result is ordered by upper-cased name.
            map.put(toUpperCase(currentDebug.getName()), currentDebug);
        }
        return map.values();
    }

    /**
     * Performs a complete descent of this node adding all known KDebug objects to
     * the given Set.
     *
     * @param set      the set into which to inject all of the objects
     * @param useallTo whether the set is given all descendants, or only those that are turned on
     */
    public void addAllDebugObjects(Set set, boolean useallTo) {
        if (children == null) {
            return;
        }
        synchronized (children) {
            Iterator iter = children.iterator();
            KDebug tmp;
            while (iter.hasNext()) {
                tmp = (KDebug) iter.next();
                // Descendants are collected before the child itself; the Set ignores repeats.
                tmp.addAllDebugObjects(set, useallTo); //adding descendants of descendants
                if (useallTo) {
                    set.add(tmp);
                } else if (tmp.on()) {
                    set.add(tmp);
                } //end if
            }
        }
    }

    /**
     * This will "execute" the debug diag of a KDebug Object.
     * <i>(this is a recursive method)</i>
     */
    public void execDebugDiag() {
        // The header line goes through println, so it is shown only when tracing is on; otherwise
        // it goes to logMessage at FINE.
        if (this instanceof IDebugDiag) {
            println("Diagnostic Dump==========================================");
            ((IDebugDiag) this).dumpDiag();
        }
        KDebug childvals[];
        if (children != null) {
            synchronized (children) {
                // Children are copied to an array before recursing, while the lock on this level's
                // set is held for the whole walk.
                childvals = (KDebug[]) children.toArray(KDebugArrayTemplate);
                for (int i = 0; i < childvals.length; i++) {
                    childvals[i].execDebugDiag();
                }
            }
        }
    }

    //  /////////////////////////////////////////////////////////////////////////
  //  //COMMANDS
  //  //note reflection is used to pick public final void methods as the commands
  //  /////////////////////////////////////////////////////////////////////////
    public final void set() {
        set(true);
        // The echo is displayed because set(true) has just enabled tracing.
        println("trace=" + on);
    }

    /**
     * Sets the logging level and enables tracing for this
     * object. Ignored if the parameter String is not one of
     * {@link LogLevel#OFF}, {@link LogLevel#SEVERE},
     * {@link LogLevel#WARNING}, {@link LogLevel#INFO},
     * {@link LogLevel#CONFIG}, {@link LogLevel#FINE},
     * {@link LogLevel#FINER}, or {@link LogLevel#FINEST}.
     *
     * @param levelString Must equal one of the logging
     *                    level Strings.
     */
    public final void setLogLevel(String levelString) {
        try {
            setLogLevel(LogLevel.parse(levelString));
        }
        catch (IllegalArgumentException e) {
            // An unparseable level is reported through display rather than thrown, and the current
            // level stays unchanged because parse fails before setLogLevel runs.
            display(e.getMessage());
        }
        catch (NullPointerException e) {
            // This branch is reached for a null levelString.
            display("No logging level specified");
        }
    }

    /**
     * Sets the logging level and enables tracing for this object
     * and all its descendants. Ignored if the
     * parameter String is not one of {@link LogLevel#OFF},
     * {@link LogLevel#SEVERE}, {@link LogLevel#WARNING},
     * {@link LogLevel#INFO}, {@link LogLevel#CONFIG},
     * {@link LogLevel#FINE}, {@link LogLevel#FINER}, or
     * {@link LogLevel#FINEST}.
     *
     * @param levelString Must equal one of the logging
     *                    level Strings.
     */
    public final void setLogLevelChildren(String levelString) {
        try {
            setLogLevelChildren(LogLevel.parse(levelString));
        }
        catch (IllegalArgumentException e) {
            display(e.getMessage());
        }
        catch (NullPointerException e) {
            display("No logging level specified");
        }
    }

    /**
     * Displays this object's logging level.
     */
    public final void showLogLevel() {
        final StringBuilder s = new StringBuilder(getFullName());
        s.append("-->");
        s.append(getLogLevel().toString());
        display(s.toString());
    }

    public final void unset() {
        set(false);
        // Tracing is now off, so this echo goes through logMessage at FINE and shows only if that
        // level check passes.
        println("trace=" + on);
    }

    public final void setChildren() {
        setAll(true);
    }

    public final void unsetChildren() {
        setAll(false);
    }

    public final void list() {
        // An empty key lists every direct child.
        list("");
    }

    /**
     * Lists the direct descendants whose names start with the given key.
     *
     * @param key string used to match object against
     */
    public final void list(String key) {
        listInstances(key);
    }

    /**
     * Displays all descendants that are set.
     */
    public final void listSetKeys() {
        display("  ----------------------- " + getFullName() + " Set Keys  -----------------------  ");
        if (children == null) {
            display("(empty)");
        } else {
            // A HashSet has no defined order, so the table order may differ between calls.
            Set tmplist = new HashSet();
            addAllDebugObjects(tmplist, false);
            printTable(tmplist.iterator());
        }
    }

    /**
     * Prints out the available commands.
     */
    public final void help() {
        root.display("-------------- Available commands for \"" + getFullName() + "\":");
        printLocalMethods();
    }

    /**
     * Similar to {@link KDebug#list()} but the display format matches a tree representation.
     */
    public final void treeList() {
        treeList("");
    }

    /**
     * Displays in tree format the descendants below the direct children whose names
     * start with the given String.
     *
     * @param s prefix of the direct children to display
     */
    public final void treeList(String s) {
        treeList(" ", s);
    }

    /**
     * Displays all descendants whose names contain the given String (case insensitive).
     *
     * @param s string to match against
     */
    public final void grep(String s) {
        String uppers = toUpperCase(s);
        HashSet co = new HashSet();
        addAllDebugObjects(co, true);
        KDebug cur;
        TreeMap treeMap = new TreeMap();
        Iterator iter = co.iterator();
        while (iter.hasNext()) {
            cur = (KDebug) iter.next();
            // This is a case-insensitive substring test, so an empty string matches every
            // descendant. Results are sorted by key value, which puts the name first.
            if (toUpperCase(cur.getName()).indexOf(uppers) != -1) {
                treeMap.put(cur.getKeyValue(), cur);
            }
        }
        iter = treeMap.values().iterator();
        while (iter.hasNext()) {
            cur = (KDebug) iter.next();
            root.display("   " + cur.status() + cur.getFullName());
        }
    }

    //    /////////////////////////////////////////////////////////////////////////////////////////////////
  //    //PRIVATE HELPER USED BY METHODS
  //    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Recursive method for setting the <code>on</code> field of this object <i>and</i> all descendants.
     *
     * @param on value to set
     */
    private void setAll(boolean on) {
        set(on);
        // set(on) has already been applied to this object; the recursion then covers every
        // descendant while holding each level's lock.
        if (children == null) {
            return;
        }
        synchronized (children) {
            Iterator iter = children.iterator();
            KDebug tmpNode;
            while (iter.hasNext()) {
                tmpNode = (KDebug) iter.next();
                tmpNode.setAll(on);
            }
        }
    }

    /**
     * Displays the direct descendants of this object.
     *
     * @param key filter to match against
     */
    private void listInstances(String key) {
        // key must not be null. It is trimmed and upper-cased, and an empty key lists every direct
        // child.
        key = toUpperCase(key.trim());
        if (children == null) {
            display("  ----------------------- " + getFullName() + " " + key + " (empty) --------------------  ");
        } else {
            LinkedList list = new LinkedList();
            synchronized (children) {
                // With listDup true, like-named children are all listed; with false, one per name
                // is shown.
                Collection childlist = getChildren(key, listDup);
                KDebug tmpNode;
                Iterator iter = childlist.iterator();
                while (iter.hasNext()) {
                    tmpNode = (KDebug) iter.next();
                    list.add(tmpNode);
                }
                display("  ----------------------- " + getFullName() + " " + key + " (" + list.size() + ") --------------------  ");
            }
            printTable(list.iterator());
        }
    }

    /**
     * Recursively displays the matching children and all their descendants, indented per level.
     *
     * @param spacer indentation for this level
     * @param key    prefix of the children to display
     */
    private void treeList(String spacer, String key) {
        Collection childlist = getChildren(key, listDup);
        KDebug tmpNode;
        Iterator iter = childlist.iterator();
        while (iter.hasNext()) {
            tmpNode = (KDebug) iter.next();
            root.display(spacer + tmpNode.toString());
            // Only the top level is filtered by the prefix. Deeper levels pass "", so every
            // descendant is shown, four spaces deeper per level.
            tmpNode.treeList(spacer + "    ", "");
        }
    }

    /**
     * Returns asterisk if trace is on.
     */
    private String status() {
        // The asterisk flags enabled objects in toString, treeList and grep output.
        return on() ? "*" : "";
    }

    /**
     * Observers are not supported; does nothing.
     *
     * @see Observable#deleteObserver(Observer)
     */
    public void deleteObserver(Observer arg0) {
        //do nothing
    }

    /**
     * Observers are not supported; does nothing.
     *
     * @param arg0 observer to add
     * @see Observable#addObserver(Observer)
     */
    public void addObserver(Observer arg0) {
        //do nothing
    }

    /**
     * Log a message at the {@link LogLevel#CONFIG} level. Message
     * is only logged if the level is at or below {@link LogLevel#CONFIG}.
     *
     * @param message Displayed if level rating is at or
     *                below {@link LogLevel#CONFIG}.
     */
    public void config(String message) {
        logMessage(message, LogLevel.CONFIG);
    }

    /**
     * Log a message at the {@link LogLevel#FINE} level. Message
     * is only logged if the level is at or below {@link LogLevel#FINE}.
     *
     * @param message Displayed if level rating is at or
     *                below {@link LogLevel#FINE}.
     */
    public void fine(String message) {
        logMessage(message, LogLevel.FINE);
    }

    /**
     * Log a message at the {@link LogLevel#FINER} level. Message
     * is only logged if the level is at or below {@link LogLevel#FINER}.
     *
     * @param message Displayed if level rating is at or
     *                below {@link LogLevel#FINER}.
     */
    public void finer(String message) {
        logMessage(message, LogLevel.FINER);
    }

    /**
     * Log a message at the {@link LogLevel#FINEST} level. Message
     * is only logged if the level is at or below {@link LogLevel#FINEST}.
     *
     * @param message Displayed if level rating is at or
     *                below {@link LogLevel#FINEST}.
     */
    public void finest(String message) {
        logMessage(message, LogLevel.FINEST);
    }

    /**
     * Log a message at the {@link LogLevel#SEVERE} level. Message
     * is only logged if the level is at or below {@link LogLevel#SEVERE}.
     *
     * @param message Displayed if level rating is at or
     *                below {@link LogLevel#SEVERE}.
     */
    public void severe(String message) {
        logMessage(message, LogLevel.SEVERE);
    }

    /**
     * Log a message at the {@link LogLevel#WARNING} level. Message
     * is only logged if the level is at or below {@link LogLevel#WARNING}.
     *
     * @param message Displayed if level rating is at or
     *                below {@link LogLevel#WARNING}.
     */
    public void warning(String message) {
        logMessage(message, LogLevel.WARNING);
    }

    /**
     * Log a message at the {@link LogLevel#INFO} level. Message
     * is only logged if the level is at or below {@link LogLevel#INFO}.
     *
     * @param message Displayed if level rating is at or
     *                below {@link LogLevel#INFO}.
     */
    public void info(String message) {
        logMessage(message, LogLevel.INFO);
    }

    /**
     * Returns whether or not this level translates
     * into a level that would result in {@link #config(String)}
     * being logged.
     *
     * @return True if <code>{@link LogLevel#CONFIG}.intValue() &gt;= {@link #getLogLevel()}.intValue()</code>
     */
    public final boolean isConfigEnabled() {
        // Lower level values are finer: each check is enabled when this object's level value is at
        // or below the threshold's value.
        return getLogLevel().intValue() <= LogLevel.CONFIG.intValue();
    }

    /**
     * Returns whether or not this level translates
     * into a level that would result in {@link #fine(String)}
     * being logged.
     *
     * @return True if <code>{@link LogLevel#FINE}.intValue() &gt;= {@link #getLogLevel()}.intValue()</code>
     */
    public final boolean isFineEnabled() {
        return getLogLevel().intValue() <= LogLevel.FINE.intValue();
    }

    /**
     * Returns whether or not this level translates
     * into a level that would result in {@link #finer(String)}
     * being logged.
     *
     * @return True if <code>{@link LogLevel#FINER}.intValue() &gt;= {@link #getLogLevel()}.intValue()</code>
     */
    public final boolean isFinerEnabled() {
        return getLogLevel().intValue() <= LogLevel.FINER.intValue();
    }

    /**
     * Returns whether or not this level translates
     * into a level that would result in {@link #finest(String)}
     * being logged.
     *
     * @return True if <code>{@link LogLevel#FINEST}.intValue() &gt;= {@link #getLogLevel()}.intValue()</code>
     */
    public final boolean isFinestEnabled() {
        return getLogLevel().intValue() <= LogLevel.FINEST.intValue();
    }

    /**
     * Returns whether or not this level translates
     * into a level that would result in {@link #info(String)}
     * being logged.
     *
     * @return True if <code>{@link LogLevel#INFO}.intValue() &gt;= {@link #getLogLevel()}.intValue()</code>
     */
    public final boolean isInfoEnabled() {
        return getLogLevel().intValue() <= LogLevel.INFO.intValue();
    }

    /**
     * Returns whether or not this level translates
     * into a level that would result in {@link #severe(String)}
     * being logged.
     *
     * @return True if <code>{@link LogLevel#SEVERE}.intValue() &gt;= {@link #getLogLevel()}.intValue()</code>
     */
    public final boolean isSevereEnabled() {
        return getLogLevel().intValue() <= LogLevel.SEVERE.intValue();
    }

    /**
     * Returns whether or not this level translates
     * into a level that would result in {@link #warning(String)}
     * being logged.
     *
     * @return True if <code>{@link LogLevel#WARNING}.intValue() &gt;= {@link #getLogLevel()}.intValue()</code>
     */
    public final boolean isWarningEnabled() {
        return getLogLevel().intValue() <= LogLevel.WARNING.intValue();
    }

    /**
     * Changes the level for this object. If the level is {@link LogLevel#OFF},
     * tracing for this object is disabled, for others, it is enabled.
     *
     * @param myLogLevel The level of message to display.
     */
    public void setLogLevel(LogLevel myLogLevel) {
        set(myLogLevel != LogLevel.OFF);
        // This must follow set(), which resets myLogLevel to DefaultLogLevel or OFF; assigning the
        // level first would be overwritten.
        this.myLogLevel = myLogLevel;
    }

    /**
     * Changes the level for this object and all of its
     * descendants. Otherwise, functions exactly like
     * {@link #setLogLevel(LogLevel)}.
     *
     * @param l The level of message to display.
     */
    public void setLogLevelChildren(LogLevel l) {
        setLogLevel(l);
        if (children != null) {
            synchronized (children) {
                KDebug child;
                Iterator iter = children.iterator();
                while (iter.hasNext()) {
                    child = (KDebug) iter.next();
                    // Each child applies the level and recurses, so the whole subtree gets the
                    // same level and the matching on flag.
                    child.setLogLevelChildren(l);
                }
            }
        }
    }

    /**
     * Returns the {@link LogLevel} of this object.
     *
     * @return the current log level
     */
    public LogLevel getLogLevel() {
        return myLogLevel;
    }

    /**
     * Logs the given message with this object's full name through {@link #root},
     * if the message level is at or above this object's log level.
     * Nothing happens if {@link #root} is null.
     *
     * @param message The message to display.
     * @param level   The level of the logged message.
     */
    public void logMessage(final String message, final LogLevel level) {
        if (root != null) {
            root.preLogMessage(this, level, message);
            // preLogMessage on root runs for every message, including those this object's level
            // filters out. A message is shown only when this object's level value is at or below
            // the message's level value.
            if (getLogLevel().intValue() <= level.intValue()) {
                root.display(getFullName(), message);
            }
        }
    }

    /**
     * Called on {@link #root} prior to logging a message.
     *
     * @param kdb     The KDebug that logMessage is being invoked on.
     * @param level   The level of the message.
     * @param message The message being logged.
     */
    protected void preLogMessage(KDebug kdb, LogLevel level, String message) {
    }

    /**
     * Command wrapping a proxy (weakly referenced) and its invoked Method, plus an optional help text.
     */
    public class DebugCmd {
        private String help;
        private WeakReference proxy;
        private Method method;

        public DebugCmd(Object obj, Method method, String help) {
            // The proxy is held weakly so a registered command does not keep it alive. Once it is
            // collected, getProxy returns null and printHelpString skips the command.
            proxy = new WeakReference(obj);
            this.help = help;
            this.method = method;
        }

        /**
         * Tests locality. If the enclosing object is exactly a KDebug, the method is local if it
         * is not declared by KDebug. Otherwise, it is local if it is declared by the proxy's class.
         *
         * @return whether the wrapped Method is local
         */
        public boolean isLocal() {
            // For a plain KDebug, every method not declared by KDebug counts as local. For a
            // subclass, only methods declared by the proxy's class count, so inherited commands
            // are shown without the "+" marker.
            if (KDebug.this.getClass() == KDebug.class) {
                return (method.getDeclaringClass() != KDebug.class);
            } else {
                return (method.getDeclaringClass() == getProxy().getClass());
            }
        }

        /**
         * Builds the command line (local marker, name, parameter types) and passes it to {@link KDebug#printHelp} for display.
         */
        public void printHelpString() {
            if (getProxy() == null) {
                return; //proxy has been collected
            }
            final StringBuilder b = new StringBuilder();
            b.setLength(0);
            if (isLocal()) {
                b.append("+");
            } else {
                b.append(" ");
            } //0th
            b.append(getName()).append(" ");//1st
            Class[] cls = method.getParameterTypes(); //2nd-n
            String word;
            for (int i = 0; i < cls.length; i++) {
                if (i > 0) {
                    b.append(" ");
                }
                if (cls[i] == String.class) {
                    word = "String";
                } else {
                    // Primitive parameters print as "int" or "boolean", and other classes by their
                    // full name. Example help line for a plain KDebug: " setLogLevel String".
                    word = cls[i].getName();
                }
                b.append(word);
            }
            printHelp(b.toString(), help); //exec method to display
        }

        /**
         * @return the method name
         */
        public String getName() {
            return method.getName();
        }

        /**
         * Returns the proxy to be used in Method.invoke.
         *
         * @return the proxy object or <code>null</code> if it has been garbage collected
         */
        public Object getProxy() {
            return proxy.get();
        }

        public boolean exec(String[] args, int pos) throws Exception {
            // Matching is a case-insensitive prefix test on the method name, not on the TreeMap
            // key. Suffixed keys such as "list0" are therefore reached by typing "list" or any
            // shorter prefix.
            if (method.getName().toLowerCase(Locale.ENGLISH).startsWith(args[pos].toLowerCase(Locale.ENGLISH))) {
                Object[] objArr = KDebug.this.parseArgs(method, args, pos + 1);
                if (objArr != null) {
                    method.invoke(getProxy(), objArr);
                    return true;
                }
            }
            return false;
        }
    }
}
