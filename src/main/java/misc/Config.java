/*
 * Keeps user settings in .remoteupdate.properties in the user's home folder, which is read once
 * when the class loads; a missing or unreadable file leaves the settings empty.
 */
package misc;

import java.io.*;
import java.util.Properties;

public class Config {
  static File file = new File(System.getProperty("user.home"), ".remoteupdate.properties");
  static Properties properties = new Properties();

  static {
    try (FileInputStream in = new FileInputStream(file)) {
      properties.load(in);
    } catch (IOException e) {
    }
  }

  static boolean getBoolean(String key, boolean value) {
    return Boolean.parseBoolean(getString(key, "" + value));
  }

  static void setBoolean(String key, boolean value) {
    setString(key, "" + value);
  }

  static String getString(String key, String value) {
    return properties.getProperty(key, value);
  }

  /**
   * Each change rewrites the whole file; a failed write is ignored, so the value then lives only
   * in memory.
   */
  static synchronized void setString(String key, String value) {
    properties.setProperty(key, value);
    try (FileOutputStream out = new FileOutputStream(file)) {
      properties.store(out, null);
    } catch (IOException e) {
    }
  }
}
