/*
 * Handles the back command of a ConfigInfoScreen by clearing the form and returning the display to
 * the midlet's current camcanvas; any other command is ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class CommandReturnListener implements CommandListener
{
  private final QrMidlet midlet;
  private final ConfigInfoScreen form;
  
  CommandReturnListener( ConfigInfoScreen form, QrMidlet midlet )
  {
    this.form = form;
    this.midlet = midlet;
  }

  public final void commandAction(Command c, Displayable s) {
    if (c == ConfigInfoScreen.getBackCommand(this.form)) {
      this.form.clear();
      Display.getDisplay(this.midlet).setCurrent(this.midlet.camcanvas);
    }
  }
}
