/*
 * Handles the back and send commands of an InviteForm through its static accessors. Back closes
 * the form and returns to the camera canvas. Send passes the phone field and message field to
 * sendSms, then returns to the camera and closes the form. A send failure is shown through the
 * screen's showError instead, and any other command is ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class InviteCommandListener implements CommandListener {
	private final QrMidlet midlet;
	private final InviteForm owner;

	InviteCommandListener(final InviteForm owner, QrMidlet midlet) {
		this.owner = owner;
		this.midlet = midlet;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == InviteForm.getBackCommand(owner)) {
				owner.close();
				Display.getDisplay(midlet).setCurrent(midlet.camcanvas);
		} else {
			if (command == InviteForm.getSendCommand(owner)) {
				try {
					InviteForm.getScreen(owner).sendSms(
							InviteForm.getPhoneField(owner).getString(),
							InviteForm.getMessageField(owner).getString());
					Display.getDisplay(midlet).setCurrent(midlet.camcanvas);
						owner.close();
				} catch (Exception e) {
					InviteForm.getScreen(owner).showError(e.toString());
				}
			}
		}
	}

}
