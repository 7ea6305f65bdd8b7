/*
 * Progress bar that copies max and value from its ProgressState on every property-change event; it
 * re-reads the fields because the events carry no values.
 */
package misc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JProgressBar;

@SuppressWarnings("serial")
public class ProgressStatePanel extends JProgressBar implements PropertyChangeListener {
  ProgressState progressState;

  public ProgressStatePanel(ProgressState progressState) {
    this.progressState = progressState;
  }

  public void propertyChange(PropertyChangeEvent event) {
    setMaximum(progressState.max);
    setValue(progressState.value);
  }
}
