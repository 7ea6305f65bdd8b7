/*
 * Sends update events by name to the observers registered under that name; the old and new values
 * are both null, and PropertyChangeSupport still delivers such events because it skips only equal
 * non-null pairs.
 */
package misc;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class StateNotifier {
  PropertyChangeSupport support = new PropertyChangeSupport(this);

  public void addUpdateObserver(PropertyChangeListener observer, String... names) {
    for (String name : names)
      support.addPropertyChangeListener(name, observer);
  }

  void broadcastUpdate(String name) {
    support.firePropertyChange(name, null, null);
  }
}
