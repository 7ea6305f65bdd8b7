/*
 * Holds the progress and abort flag of one named task; each change notifies the StateNotifier
 * under that name, and abort only sets the flag that performe checks.
 */
package misc;

public class ProgressState {
  StateNotifier notifier;
  String name;
  int value, max;
  boolean aborted;

  public ProgressState(StateNotifier notifier, String name) {
    this.notifier = notifier;
    this.name = name;
  }

  void setProgress(int value, int max) {
    this.value = value;
    this.max = max;
    notifier.broadcastUpdate(name);
  }

  public void abort() {
    aborted = true;
    notifier.broadcastUpdate(name);
  }
}
