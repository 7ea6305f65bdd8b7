/*
 * Looks up UI texts in the misc.Texts resource bundle and puts the kind of text in front of each
 * key, so getMessage("Unreachable") reads MessageUnreachable; titles reuse the Action keys.
 */
package misc;

import java.util.ResourceBundle;

public class Bundle {
  static ResourceBundle texts = ResourceBundle.getBundle("misc.Texts");

  static String getTitle(String key) {
    return getAction(key);
  }

  static String getMessage(String key) {
    return texts.getString("Message" + key);
  }

  static String getLabel(String key) {
    return texts.getString("Label" + key);
  }

  static String getAction(String key) {
    return texts.getString("Action" + key);
  }
}
