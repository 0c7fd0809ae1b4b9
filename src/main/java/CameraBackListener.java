/*
 * Handles commands on a camera result screen: when that screen's own back command fires, it clears
 * the screen and then shows the midlet's camera canvas again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class CameraBackListener implements CommandListener {

    // Back to Camera
    public final void commandAction(Command c, Displayable d) {
        // Only the exact back command object of this screen matches, compared by identity; any
        // other command is ignored.
        if (c == CameraScreen.getBackCommand(this.screen)) {
            screen.clear();
            Display.getDisplay(CameraScreen.getMidlet(this.screen)).setCurrent(CameraScreen.getMidlet(this.screen).camcanvas);
        }
    }

    CameraBackListener(CameraScreen screen) {
        super();
        this.screen = screen;
    }

    private final CameraScreen screen;
}
