package sellatix.util;

import java.awt.Component;
import java.awt.Dimension;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * <code>KErrorMsg</code> formats EIDs (error messages) and WIDs (warning
 * messages), replacing optional parameters if present, and displays the
 * error/warning messages to a user via a dialog box. A reference to the parent
 * component should be passed to the methods for displaying error/warning
 * messages to the user.
 *
 */

public class KErrorMsg  {
    /**
     * Read once when the class loads. When true, showMsg drops every message without showing or
     * logging it.
     */
    private final static boolean headless = Boolean.getBoolean("java.awt.headless");
    private final static String FATAL_ICON_STR = "/images/icons/fatal_error32.gif";
    private final static String WARNING_ICON_STR = "/images/icons/warning32.gif";
    protected static final KDebug db = new KDebug("ErrorMsg");

    /**
     * Loaded lazily on the first dialog of each kind. These are public and not final, so callers
     * can replace them before that.
     */
    public static ImageIcon FATAL_ICON;
    public static ImageIcon WARNING_ICON;
    /**
     * Constructs a <code>KErrorMsg</code> object.
     */
    protected KErrorMsg() { }

    /**
     * Returns a String representing the EID.
     * @param eid The <code>EID</code> object.
     * @return A String representing the <code>EID</code> object.
     */
    public static String getString(EID eid) {
      return eid.getComposedMessage();
    }

    /**
     * Returns a String representing the EID with its single optional parameter
     * replaced.
     * @param eid The <code>EID</code> object.
     * @param arg An object to replace parameter {0} in the error message.
     * @return A String representing the <code>EID</code> object.
     * @see sellatix.util.EID
     */
    public static String getString(EID eid, Object arg) {
      // The single argument is wrapped in an array, so a null arg is formatted as the text "null"
      // rather than being treated as a missing array.
      return getString(eid, new Object[] { arg });
    }

    /**
     * Returns a String representing the EID with its first two optional
     * parameters replaced.
     * @param eid The <code>EID</code> object.
     * @param arg An object to replace parameter {0} in the error message.
     * @param arg1 An object to replace parameter {1} in the error message.
     * @return A String representing the <code>EID</code> object.
     * @see sellatix.util.EID
     */
    public static String getString(EID eid, Object arg, Object arg1) {
      return getString(eid, new Object[] { arg, arg1});
    }

    /**
     * Returns a String representing the EID with its first three optional
     * parameters replaced.
     * @param eid The <code>EID</code> object.
     * @param arg An object to replace parameter {0} in the error message.
     * @param arg1 An object to replace parameter {1} in the error message.
     * @param arg2 An object to replace parameter {2} in the error message.
     * @return A String representing the <code>EID</code> object.
     * @see sellatix.util.EID
     */
    public static String getString(EID eid,
                                   Object arg,
                                   Object arg1,
                                   Object arg2) {
      return getString(eid, new Object[] { arg, arg1, arg2 });
    }

    /**
     * Returns a String representing the EID with its first four optional
     * parameters replaced.
     * @param eid The <code>EID</code> object.
     * @param arg An object to replace parameter {0} in the error message.
     * @param arg1 An object to replace parameter {1} in the error message.
     * @param arg2 An object to replace parameter {2} in the error message.
     * @param arg3 An object to replace parameter {3} in the error message.
     * @return A String representing the <code>EID</code> object.
     * @see sellatix.util.EID
     */
    public static String getString(EID eid,
                                   Object arg,
                                   Object arg1,
                                   Object arg2,
                                   Object arg3) {
      return getString(eid, new Object[] { arg, arg1, arg2, arg3 });
    }

    /**
     * Returns a String representing the EID.
     * @param eid The <code>EID</code> object.
     * @param args An <code>Object[]</code> of arguments to replace for all
     * parameters in the error message.
     * @return A String representing the <code>EID</code> object.
     * @see sellatix.util.EID
     */
    public static String getString(EID eid, Object[] args) {
      // Returns null when the EID has no composed message.
      return buildMsg(eid, args);
    }

    /**
     * Displays a <code>KErrorMsg</code> in a dialog box.
     * @param component The component (frame or dialog) that is the parent of the
     * dialog box that will be displayed.
     * @param eid The EID that identifies the <code>KErrorMsg</code> to display.
     */
    public static void displayError(Component component,
                                    EID eid) {
        // Virtual addresses in the message are translated to actual ones by default.
        displayError(component, eid, true);
    }
    public static void displayError(Component component,
                                    EID eid,
                                    boolean translateVirtual) {
      showErrorMsg(component, eid.getComposedMessage(), translateVirtual);
    }

    /**
     * Formats, using the specified argument, and displays a
     * <code>KErrorMsg</code> in a dialog box.  Parameter {0} will be replaced
     * by <code>param</code>.
     * @param component The component (frame or dialog) that is the parent of the
     * dialog box that will be displayed.
     * @param eid The EID that identifies the <code>KErrorMsg</code> to display.
     * @param param The Object to use to replace parameter {0}.
     */
    public static void displayError(Component component,
                                    EID eid,
                                    Object param) {
        displayError(component, eid, param, true);
    }
    public static void displayError(Component component,
                                    EID eid,
                                    Object param,
                                    boolean translateVirtual) {
      // Wrapping makes the array non-null, so a null param is still formatted and never takes the
      // unformatted branch below.
      displayError(component, eid, new Object[] {param}, translateVirtual);
    }

    /**
     * Formats, using the specified arguments, and displays a
     * <code>KErrorMsg</code> in a dialog box.  Parameters {0} through (N - 1)
     * will be replaced by <code>params[0]</code> through <code>params[N - 1]</code>.
     * Here N is the number of parameters in this EID. (Or to put it another
     * way, replace all parameters.)
     * @param component The component (frame or dialog) that is the parent of the
     * dialog box that will be displayed.
     * @param eid The EID that identifies the <code>KErrorMsg</code> to display.
     * @param params The Object[] to use to replace parameters.
     */
    public static void displayError(Component component,
                                    EID eid,
                                    Object[] params) {
        displayError(component, eid, params, true);
    }

    public static void displayError(Component component,
                                    EID eid,
                                    Object[] params,
                                    boolean translateVirtual) {
      // A null array shows the composed message without MessageFormat, so any {0}-style
      // placeholders stay as literal text.
      if (params != null) {
        showErrorMsg(component, buildMsg(eid, params), translateVirtual);
      } else {
        displayError(component, eid, translateVirtual);
      }
    }

    /**
     * Displays a <code>KErrorMsg</code> warning in a dialog box.
     * @param component The component (frame or dialog) that is the parent of the
     * dialog box that will be displayed.
     * @param wid The WID that identifies the <code>KErrorMsg</code> to display.
     */
    public static void displayWarning(Component component,
                                      WID wid) {
        showWarningMsg(component, wid.getComposedMessage());
    }

    /**
     * Formats, using the specified argument, and displays a
     * <code>KErrorMsg</code> warning in a dialog box.  Parameter {0} will be
     * replaced by <code>param</code>.
     * @param component The component (frame or dialog) that is the parent of the
     * dialog box that will be displayed.
     * @param wid The WID that identifies the <code>KErrorMsg</code> to display.
     * @param param The Object to use to replace parameter {0}.
     */
    public static void displayWarning(Component component,
                                      WID wid,
                                      Object param) {
        displayWarning(component, wid, new Object[] {param});
    }

    /**
     * Formats, using the specified arguments, and displays a
     * <code>KErrorMsg</code> warning in a dialog box.  Parameters {0} through
     * (N - 1) will be replaced by <code>params[0]</code> through
     * <code>params[N - 1]</code> Here N is the number of parameters in this EID.
     * @param component The component (frame or dialog) that is the parent of the
     * dialog box that will be displayed.
     * @param wid The WID that identifies the <code>KErrorMsg</code> to display.
     * @param params The Object[] to use to replace parameters.
     */
    public static void displayWarning(Component component,
                                      WID wid,
                                      Object[] params) {
        if (params != null) {
          // buildMsg takes an EID, so this relies on WID being a subtype of EID.
          showWarningMsg(component, buildMsg(wid, params));
        } else {
          displayWarning(component, wid);
        }
    }

    /**
     * Shows the message in an error dialog.
     */
    private static void showErrorMsg(Component component,
                             String msg,
                             boolean translateVirtual) {
        showMsg(component, msg, true, translateVirtual);
    }
    private static void showErrorMsg(Component component,
                             String msg) {
        showMsg(component, msg, true, true);
    }

    /**
     * Shows the message in a warning dialog.
     */
    private static void showWarningMsg(Component component,
                               String msg) {
        showMsg(component, msg, false, true);
    }

    /**
     * Shows the message dialog on the event dispatch thread, waiting until
     * it has been shown.
     */
    private static void showMsg(final Component component,
                        final String msg,
                        final boolean isError,
                        final boolean translateVirtual) {
        // Check for headless usage
        if (msg == null || headless) {
          // A null msg comes from an EID with no composed message. Like headless mode, it shows
          // nothing.
          return;
        }

        // SwingUtilities.invokeAndWait throws an Error when called on the event dispatch thread,
        // so EDT callers show the dialog directly.
        if (SwingUtilities.isEventDispatchThread()) {
            showMessageDialog(component, msg, isError, translateVirtual);
        } else {
            try {
                 // The dialog is modal, so the calling thread blocks until the user closes it, not
                 // merely until it appears.
                 SwingUtilities.invokeAndWait(new Runnable () {
                                                public void run () {
                                                    showMessageDialog( component, msg, isError, translateVirtual);
                                                }
                                              });
            } catch (Exception t) {
                  // Interruption or a failure inside the dialog is only logged. The caller
                  // continues as if the message had been shown.
                  db.printStackTrace(t);
            }
        }
    }

    private static void  showMessageDialog(Component component, String msg, boolean isError, boolean translateVirtual) {
        String title = null;
        int messageType = 0;
        ImageIcon icon = null;
        if (isError) {
            // Only ever runs on the event dispatch thread, so the lazy loading has no race between
            // callers.
            if (FATAL_ICON == null) {
                FATAL_ICON = new ImageIcon(KErrorMsg.class.getResource(FATAL_ICON_STR));
           }
            icon = FATAL_ICON ;
            messageType = JOptionPane.ERROR_MESSAGE;
            title = "Error";
         } else {
            if (WARNING_ICON == null) {
                WARNING_ICON = new ImageIcon(KErrorMsg.class.getResource(WARNING_ICON_STR));
           }
            icon = WARNING_ICON;
            messageType = JOptionPane.WARNING_MESSAGE;
            title = "Warning";
         }

        // If the msg has more than 10 lines, or is a single line
        // of 80 or more characters, show message in a TextArea
        int pos = 0;
        int lines = 0;
        boolean scroll = false;

        // Translation happens before the size checks, so the decision to scroll uses the
        // translated text.
        if (translateVirtual) {
          msg = IPAddressTranslator.instance().translateIPsVirtualToActual(msg);
        }

        // Counts '\n' characters, not text lines. "a\nb" gives lines = 1.
        while( pos != -1) {
            pos = msg.indexOf('\n', pos);

            if (pos == -1) break;

            pos = pos + 1;
            lines = lines + 1;
        }
        // Scrolls at 11 or more line breaks (12 text lines); 10 breaks stay in a plain dialog. A
        // text with no break scrolls from 80 characters, but a two-line text of any length does
        // not.
        if ((lines > 10) || ((lines == 0) && (msg.length() >= 80))) {
            scroll = true;
         }

        if (scroll) {
            JTextArea msgT = new JTextArea(msg);
            msgT.setEditable(false);
            msgT.setText(msg);
            // With word wrapping on, long lines wrap within the 200-pixel width instead of
            // widening the dialog.
            msgT.setLineWrap(true);
            msgT.setWrapStyleWord(true);
            JScrollPane scroller = new JScrollPane(msgT);
            scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scroller.setPreferredSize(new Dimension(200, 150));
            JOptionPane.showMessageDialog(component, scroller, title, messageType, icon);
         }  else {
            JOptionPane.showMessageDialog(component, msg, title, messageType, icon);
        }
    }

    protected static String buildMsg(EID eid, Object[] params) {
      String msg = eid.getComposedMessage();

      if (msg == null) {
        return null;
      }

      // The locale must be set before applyPattern, because number and date subformats in the
      // pattern are built with the locale in effect at parse time.
      MessageFormat mf = new MessageFormat("");
      mf.setLocale(MsgMgr.currentLocale);
      mf.applyPattern(msg);

      // Extra params are ignored. A missing one leaves its "{n}" in the text as is.
      return mf.format(params);
    }
}
