/**
 * Background thread that sleeps for delay milliseconds and then dismisses its alert. The dismiss
 * happens only if the alert's shown-at stamp still equals the generation captured at creation, so
 * an alert shown again in the meantime is left alone. An interrupt ends the wait early but still
 * runs the check.
 */
final class DelayedResetTask extends Thread {
  private final AutoDismissAlert owner;
  private int delay;
  private long generation;

  private DelayedResetTask(AutoDismissAlert owner,
                           int delay, long generation, byte unusedArg) {
    this.owner = owner;
    this.delay = delay;
    this.generation = generation;
  }

  public final void run() {
    try {
      sleep(delay);
    }
    catch (InterruptedException ignored) {}

    if (generation == AutoDismissAlert.getShownAt(owner)) {
      AutoDismissAlert.triggerDismiss(owner);
    }
  }

  DelayedResetTask(AutoDismissAlert alert, int timeout, long time) {
    this(alert, timeout, time, (byte) 0);
  }
}
