/*
 * Handles save and back on an OptionsScreen. Save stores the labels of all checked options as the
 * decoding setting, then closes the camera, calls detect, disposes the form and shows the camera
 * again. Back disposes the form and returns to camcanvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class SelectionCommandListener implements CommandListener
{
  private final OptionsScreen form;
  
  SelectionCommandListener(OptionsScreen form)
  {
    this.form = form;
  }

  public final void commandAction(Command c, Displayable s) {
    if (c == OptionsScreen.getSaveCommand(this.form)) {
      StringBuffer sb = new StringBuffer();
      boolean[] isSet = new boolean[OptionsScreen.getOptionsGroup(this.form).size()];
      OptionsScreen.getOptionsGroup(this.form).getSelectedFlags(isSet);
      for (int i = 0; i < isSet.length; i++) {
        if (isSet[i]) {
          // Each checked label is followed by a semicolon, so checked options A and B give "A;B;",
          // and none checked give an empty string.
          sb.append(OptionsScreen.getOptionsGroup(this.form).getString(i) + ";");
        }
      }
      OptionsScreen.getMidlet(this.form).settings.setDecoding(sb.toString());
      OptionsScreen.getMidlet(this.form).closeCamera();
      OptionsScreen.getMidlet(this.form).mediaController.detect();
      this.form.dispose();
      OptionsScreen.getMidlet(this.form).showCamera();
    }
    if (c == OptionsScreen.getBackCommand(this.form)) {
      this.form.dispose();
      Display.getDisplay(OptionsScreen.getMidlet(this.form)).setCurrent(OptionsScreen.getMidlet(this.form).camcanvas);
    }
  }
}
