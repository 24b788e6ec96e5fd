/*
 * Turns a catalog key and arguments into a formatted message: buildMsg fetches the catalog text,
 * prefixed by the key on its own line, then fills placeholders with MessageFormat. The locale
 * comes from ctc.ErrorCatalog preferences read at class load, and a lookup failure is logged and
 * yields null.
 */
package sellatix.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <code>MsgMgr</code> looks up messages in a resource bundle catalog and
 * formats them for the current locale.
 */

public class MsgMgr {
    private MsgMgr() {}

    /**
     * Must stay above currentLocale: static fields start in text order, so a null preferences
     * would make getProperty's catch fall back to en.
     */
    protected static Preferences preferences = Preferences.instance();

    /**
     * <code>Locale</code> object cached for quick reference.
     */
    public static Locale currentLocale  = new Locale(getLanguage(),
	                                             getCountry());


    protected static final KDebug db = new KDebug("MsgMgr");


    /**
     * Returns the catalog message for the given key, prefixed by the key,
     * with its parameters replaced by the argument list.
     * @param msg The catalog key of the message.
     */
    protected static String buildMsg(String msg, Object[] args, ResourceBundle bundle) {
      // For key E1 with catalog text "Bad {0}" and args {"x"}, this gives "E1\nBad {0}" and the
      // result is "E1\nBad x"; braces or quotes in the key are read as pattern syntax.
      String baseMsg = MsgMgr.getMessageFromCat(msg, bundle);

      if (baseMsg == null) {
        return null;
      }

      MessageFormat mf = new MessageFormat("");
      mf.setLocale(currentLocale);
      mf.applyPattern(baseMsg);

      return mf.format(args);
    }

    protected static String getBaseMessageFromCat(String key, ResourceBundle catalog) {
      String msg = null;

      if (catalog == null) {
        db.severe("MsgMgr.retrieveMessageFromCat(): Error Catalog not loaded.");
        return null;
      }

      try {
          // A null key or missing entry is logged and returned as null instead of thrown.
          msg = catalog.getString(key);
      } catch (NullPointerException npe) {
        db.severe("MsgMgr.retrieveMessageFromCat(): null pointer "  +
          npe.getMessage());
      } catch (MissingResourceException mre) {
        db.severe("MsgMgr.retrieveMessageFromCat():Invalid Key " + mre.getMessage());
      }

      return msg;
    }

    protected static String getMessageFromCat(String key, ResourceBundle catalog) {
      
      String baseMsg = getBaseMessageFromCat(key, catalog);
      
      if (baseMsg == null) return null;

      return composeMsg(key, baseMsg);
    }

    protected static String composeMsg(String msg, String detailMsg) {
      if (detailMsg == null) return detailMsg;
      
      return msg + "\n" + detailMsg;
    }

    protected static String getLanguage() {
        String s = getProperty("Language");
        if (s == null) {
          s = "en";
        }
        return s;
    }

    /**
     * An empty country gives a language-only Locale.
     */
    protected static String getCountry() {
        String s = getProperty("Country");
        if (s == null) {
          s = "";
        }
        return s;
    }

    protected static String getProperty(String name) {
      final String CATALOG = "ctc.ErrorCatalog";
      String value;

      try {
        value = preferences.getProperty(CATALOG, name, null);
      } catch (Exception e){
        value = null;
      }
      return value;
    }
}
