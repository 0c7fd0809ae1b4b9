/*
 * Routes the ShortCodeForm's commands. Back releases the form and returns to the camera canvas.
 * Submit turns the entered code into a URL, asks the platform to open it, then releases the form
 * and exits the midlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class UrlCommandListener implements CommandListener {
    private final ShortCodeForm owner;

    UrlCommandListener(ShortCodeForm owner) {
        this.owner = owner;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == ShortCodeForm.getBackCommand(owner)) {
            owner.release();
            Display.getDisplay(ShortCodeForm.getMidlet(owner)).setCurrent(ShortCodeForm.getMidlet(owner).camcanvas);
            return;
        }
        if (c == ShortCodeForm.getSubmitCommand(owner)) {
            try {
                String url = ShortCodeForm.buildUrl(owner, ShortCodeForm.getCodeField(owner).getString());
                ShortCodeForm.getMidlet(owner).platformRequest(url);
                owner.release();
                ShortCodeForm.getMidlet(owner).exitApp();
                return;
            } catch (Exception exception) {
                ShortCodeForm.getUrlHandler(owner).showError(exception.toString());
            }
        }
    }
}
