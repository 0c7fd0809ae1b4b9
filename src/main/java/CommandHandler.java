/*
 * Handles the two commands of an UpdateScreen: Back releases the screen and returns the display to
 * the midlet's camera canvas, while Exit passes a request carrying the platform, locale and
 * MIDlet-Version to platformRequest, releases the screen and exits the app, with any exception
 * falling back to the camera canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// Handles the update screen's commands: back to the camera, or open the
// update page and exit
final class CommandHandler implements CommandListener {

	private final QrMidlet midlet;
	private final UpdateScreen screen;

	CommandHandler(UpdateScreen screen, QrMidlet midlet) {
		this.screen = screen;
		this.midlet = midlet;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Commands are matched by identity against the screen's accessors.
		if (command == UpdateScreen.getBackCommand(this.screen)) {
			this.screen.release();
			Display.getDisplay(midlet).setCurrent(midlet.camcanvas);
		} else if (command == UpdateScreen.getExitCommand(this.screen)) {
			try {
				if (this.midlet != null) {
					String url = "http://updates.example/update?reader=qrreader&os=J2ME&"
							+ "platform=" + System.getProperty("microedition.platform") + "&";
					url = url + "lang=" + System.getProperty("microedition.locale") + "&";
					String version = this.midlet.getAppProperty("MIDlet-Version");
					url = url + "ver=" + version;
					this.midlet.platformRequest(url);
					this.screen.release();
					this.midlet.exitApp();
				}
			} catch (Exception exception) {
				this.screen.release();
				Display.getDisplay(midlet).setCurrent(midlet.camcanvas);
			}
		}
	}
}
