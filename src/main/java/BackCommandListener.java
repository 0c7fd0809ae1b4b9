/*
 * Handles the back command for the help screen: when the midlet's back command fires, the help
 * screen is disposed and the camera canvas is shown again, and any other command is ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class BackCommandListener implements CommandListener {
    private final QrMidlet midlet;
    private final HelpScreen controller;

    BackCommandListener(HelpScreen controller, QrMidlet midlet) {
        this.controller = controller;
        this.midlet = midlet;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == midlet.backCommand) {
            controller.dispose();
            Display.getDisplay(midlet).setCurrent(midlet.camcanvas);
        }
    }
}
