/*
 * Handles commands on the about screen: when the midlet's shared back command fires, it releases
 * that screen and shows the camera canvas again; any other command does nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// Back to Camera
final class CanvasBackListener implements CommandListener {

    public final void commandAction(Command c, Displayable d) {
        if (c == midlet.backCommand) {
            aboutScreen.release();
            Display.getDisplay(midlet).setCurrent(midlet.camcanvas);
        }
    }

    CanvasBackListener(AboutScreen s, QrMidlet m) {
        super();
        aboutScreen = s;
        midlet = m;
    }

    private final AboutScreen aboutScreen;
    private final QrMidlet midlet;
}
