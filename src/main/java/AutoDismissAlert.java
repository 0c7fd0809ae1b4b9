/*
 * Alert canvas that closes on any key or pointer press, or after a timeout that starts each time
 * it is shown. When a listener is set, dismissal is sent to it as DISMISS_COMMAND; otherwise the
 * canvas closes itself. Package-level static helpers expose the show time and dismissal to other
 * classes.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

public final class AutoDismissAlert extends AlertCanvas
{
   public static final Command DISMISS_COMMAND = new Command("Dismiss", Command.OK, 0);
   private long shownAt;
   private int timeoutMillis = 5000;
   private boolean dismissOnInput = true;

   public AutoDismissAlert(Display display)
   {
      super(display);
   }

   /**
    * Sets the delay to 1500 ms, which takes effect at the next showNotify.
    */
   public final void shortenTimeout(int timeout)
   {
      timeoutMillis = 1500;
   }

   protected final void keyPressed(int keyCode)
   {
      if (dismissOnInput)
         dismiss();
   }

   protected final void pointerPressed(int x, int y)
   {
      if (dismissOnInput)
         dismiss();
   }


   protected final void showNotify()
   {
      super.showNotify();
      shownAt = System.currentTimeMillis();
      // A timeout of zero or less starts no task, so only input can dismiss the alert.
      if (timeoutMillis > 0)
      {
         DelayedResetTask task = new DelayedResetTask(this, timeoutMillis, shownAt);
         task.start();
      }
   }

   protected final void hideNotify()
   {
      super.hideNotify();
      // Restamping on hide means shownAt normally no longer matches the time passed to the task
      // started at the last show.
      shownAt = System.currentTimeMillis();
   }

   private void dismiss()
   {
      CommandListener listener;
      if ((listener = getListener()) == null)
         close();
      else
         listener.commandAction(DISMISS_COMMAND, this);
   }

   static long getShownAt(AutoDismissAlert alert)
   {
      return alert.shownAt;
   }

   static void triggerDismiss(AutoDismissAlert alert)
   {
      alert.dismiss();
   }
}
