/*
 * Defines the catalogue of fixed error (EID) and warning (WID) messages, each a numeric code with
 * a text, held in static final fields that callers pass to KErrorMsg. Texts use \n for line breaks
 * and {n} placeholders, which KErrorMsg.buildMsg fills through MessageFormat when arguments are
 * given; without arguments the text comes from getComposedMessage. The class holds only constants,
 * and its constructor is private.
 */
package sellatix.util;

/*
 * <code>KEMC</code> contains the generic error and warning message IDs,
 * for example EID_CANT_WRITE_TO_FILE_PARAM_1.
 *
 */

public class KEMC {
    // Loads the WID class before the message IDs below are created.
    String dummy = WID.class.getName();  
    
    // Generic Error ID's
    private KEMC() {}

    /**
     * Codes in this file never repeat and rise from one entry to the next, with gaps between
     * groups; a new code should stay distinct from all of those below.
     */
    public final static EID EID_CANT_RESOLVE_HOSTNAME = 
	new EID(1000,
            "The host name of the network element cannot\nbe resolved to an address.");
    /**
     * Its six \n count as six lines in KErrorMsg.showMessageDialog, under the limit of ten, so
     * this text shows in a plain dialog; a text with more than ten breaks would go into a
     * scrolling text area instead.
     */
    public final static EID EID_UNABLE_TO_LAUNCH_CTC =
	new EID(1001,
            "Unable to launch CTC due to applet security restrictions.\n\nPlease review the installation instructions to make sure\nthat the CTC launcher is given the permissions it needs.\n\nNote that you must exit and re-start your browser in order\nfor the new permissions to take effect.");
    public final static EID EID_NO_ROUTE = 
	new EID(1002,
            "The host name (e.g., for the network element)\nwas successfully resolved to its address, but\nno route can be found through the network to\nreach the address.");
    public final static EID EID_ERROR_LAUNCHING_CTC_PARAM_1 =
	new EID(1003,
            "An error was encountered while attempting to launch CTC.\n{0}");
    /**
     * Takes two arguments, {0} and {1}; MessageFormat ignores extra array entries, and a missing
     * argument leaves its placeholder printed as it stands.
     */
    public final static EID EID_PROBLEM_DELETING_CTC_CACHE_PARAM_2 =
	new EID(1004,
            "Problem Deleting CTC Cache:\n{0}\n{1}");
    public final static EID EID_CANT_WRITE_TO_FILE_PARAM_1 =
	new EID(1005,
            "An error occurred while writing to the {0} file.");
    /**
     * When shown with arguments this text is a MessageFormat pattern, so any single quote added to
     * it must be written twice or it hides the text that follows.
     */
    public final static EID EID_MALFORMED_URL_PARAM_1 =
	new EID(1006, "The URL used to download {0} is malformed.");
    public final static EID EID_CANT_DOWNLOAD_PARAM_1 =
        new EID(1007,
            "An I/O error occurred while trying to download {0}.");
    public final static EID EID_PASSWORD_TOO_SIMPLE =
        new EID(1018,
            "Password shall not contain the associated user-ID.");
    public final static EID EID_FILE_SAVE_EXCEPTION_PARAM_1 =
        new EID(1019,
            "Could not create {0}.\nPlease enter another filename.");
    public final static EID EID_FATAL_NAVIGATION_EXCEPTION =
        new EID(1020,
            "Fatal exception occurred, exiting CTC.\nUnable to switch to the Network view.");
    public final static EID EID_NAVIGATION_FAILURE_PARAM_1 =
        new EID(1021, "Unable to navigate to {0}.");
    public final static EID EID_IOS_TELNET_CONNECT_FAILURE =
        new EID(1022,
            "An IOS session cannot be opened right now with this slot.\nMost likely someone else (using a different CTC) already\nhas a session opened with this slot.\nPlease try again later.");
    public final static EID EID_IOS_TELNET_SESSION_TERMINATED =
        new EID(1023,
            "This IOS session has been terminated.\n\nTerminations are caused when the session has timed out,\nthe card resets, there is already a session with the slot\nor, password configuration is required.");

    public static final EID EID_HELP_BROKER_CREATION_FAILURE =
        new EID(1025, "Unable to create Help Broker");
    public static final EID EID_HELPSET_NOT_FOUND = 
        new EID(1026, "Error found in the Help Set file");
    public static final EID EID_HELPID_NOT_FOUND_PARAM_1 =
        new EID(1027,
            "Unable to locate help content for Help ID: \"{0}\".");

    /**
     * Having no \n, this falls into the single-line case of showMessageDialog: once {0} is filled,
     * a result of 80 or more characters goes into the scrolling text area and a shorter one into a
     * plain dialog.
     */
    public final static EID EID_EXPORT_TABLE_ERROR_PARAM_1 =
        new EID(1028, "Error saving table. {0}");

    public final static EID EID_HELP_MANUAL_ERROR =
        new EID(1031,
            "CTC cannot locate the online user manual files. The\nfiles may have been moved, deleted, or not installed.\nTo install online user manuals, run the CTC installation\nwizard on the software or documentation CD.");

    public final static EID EID_ACROBAT_READER_REQUIRED =
        new EID(1032,
            "CTC cannot locate Acrobat Reader.  If Acrobat Reader is not\ninstalled, you can install the Reader using the CTC installation\nwizard provided on the software or documentation CD.");
    
    public final static EID EID_IO_EXC_IN_RLOS = 
	new EID(1035,
            "CTC experienced an I/O error while working with the log files.\nUsually this means that the computer has run out of disk space.\nThis problem may or may not cause CTC to stop responding.\nEnding this CTC session is recommended, but not required.");
    
    /**
     * Passed to KErrorMsg.displayWarning, a WID is shown with the warning icon and the title
     * Warning rather than Error.
     */
    public final static WID WID_DELETE_CTC_CACHE = 
	new WID(1036,
            "WARNING: Deleting the CTC cache may cause any CTC\nrunning on this system to behave in an unexpected manner.");

    public final static EID EID_FILE_LOAD_EXCEPTION_PARAM_1 =
        new EID(1037,
            "Could not open {0}.\nPlease enter another filename.");
    
    public final static EID EID_FILE_DOES_NOT_EXIST_PARAM_1 =
        new EID(1038, "The file {0} does not exist.");

    public final static EID EID_APPLET_VERSION_MISMATCH =
        new EID(1039,
            "The version of the browser applet does not match\nthe version required by the network element. Please\nclose and restart your browser in order to launch the\nCisco Transport Controller.");

    /**
     * The field is typed EID but holds a WID, so WID is a subtype of EID; passed as an EID to
     * displayError, it shows as an error.
     */
    public final static EID EID_TERMINAL_DISCONNECT_EXCEPTION =
        new WID(1041,
            "An error occured while closing the {0} connection.");

    public final static WID WID_JRE_VERSION_NOT_RECOMMENDED_P1 =
        new WID(1042,
            "You have selected Java version {0}.\nThis version is outside of the recommended range\nand may cause an unpredictable behavior of the software.\nDo you wish to continue?");

    public final static EID EID_FILE_NOT_WRITEABLE_P1 =
        new EID(1043,
            "Error writing to file: {0}.\nThis might be caused by a directory permission, quota or disk volume full issue.");
    
    public final static WID WID_ELE_CLASSLOADER_VERSION_MISMATCH =
        new WID(1044,
            "Warning: There is a discrepancy in the build timestamp\nbetween the NE cached jar file ({0}) and the NE ({1}).\nYour CTC jar cache should be emptied.");

    /**
     * Takes three arguments, the NE in {0} and the bounds of the range in {1} and {2}, so callers
     * must pass them in that order.
     */
    public final static EID OUT_OF_VIRTUAL_ADDRS = 
        new EID(1045,
            "NE {0} cannot be loaded because its\nvirtual address exceeds the allowed range of: {1} - {2}.");

    /**
     * The P1 or PARAM_n suffix of a name does not always match its placeholders; this one takes
     * {0} and {1}, so count the braces in the text when calling.
     */
    public final static EID EID_CORE_MUST_BE_GE_LOGIN_NODE = 
	new EID(1046,
            "Selected CTC version ({0}) must be greater than or equal\nto the login NE version ({1}).");
    
}
