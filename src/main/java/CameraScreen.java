/*
 * Builds a form listing the phone and SIM identifiers from DeviceInfo, each reformatted by
 * formatId, with an optional header image from the product's graphics folder. A CameraBackListener
 * handles the back command and reaches this screen's command and midlet through the static
 * accessors at the end.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

/**
 * Ecran d'informations système : identifiants du téléphone et de la carte SIM.
 */
public final class CameraScreen {
	private Form form;
	private StringItem phoneIdItem;
	private StringItem simIdItem;
	private Command backCommand;
	private QrMidlet midlet;
	
	/**
	 * Only IOException is caught; a missing image returns null, and show then leaves it out.
	 */
	private Image loadImage() {
		Image p = null;

		try {
			p = Image.createImage(new StringBuffer().append("/Graphics/")
					.append(midlet.productname).append("/Settings/sysinfo.jpg")
					.toString());
		} catch (IOException e) {
			p = null;
		}

		return p;
	}

	/**
	 * Each call builds a new form and back command, so the accessors return the ones from the
	 * latest call.
	 */
	public final void show(QrMidlet midlet) {
		this.midlet = midlet;
		form = new Form(Strings.get("STR_SETTINGS_SYSINFO"));

		String phoneId = DeviceInfo.getPhoneId();
		phoneId = formatId(phoneId);

		String simId = DeviceInfo.getSimId();
		simId = formatId(simId);

		// The newlines put the value on its own line below the label.
		phoneIdItem = new StringItem("Phone ID", new StringBuffer()
				.append("\n").append(phoneId).append("\n").toString());
		simIdItem = new StringItem("Sim ID", new StringBuffer().append("\n")
				.append(simId).append("\n").toString());
		Image image = loadImage();
		if (image != null) form.append(image);
		form.append(phoneIdItem);
		form.append(simIdItem);
		backCommand = new Command(Strings.get("STR_MENU_BACK"), Command.BACK, 1);
		form.addCommand(backCommand);
		CameraBackListener cameralistener = new CameraBackListener(this);
		form.setCommandListener(cameralistener);
		Display.getDisplay(this.midlet).setCurrent(form);
	}

	/**
	 * Drops the form and its items; getBackCommand then returns null until show runs again.
	 */
	public final void clear() {
		form = null;
		backCommand = null;
		simIdItem = null;
		phoneIdItem = null;
	}

	// Groupe un identifiant de 7 caractères en "xx xx xx x", sinon chaîne vide
	private static String formatId(String id) {
		String str = "";
		// Example: "1234567" becomes "12 34 56 7", while a value of any other length, such as 8
		// characters, becomes empty.
		if (id.length() == 7)
			str = new StringBuffer().append(id.substring(0, 2)).append(" ")
					.append(id.substring(2, 4)).append(" ")
					.append(id.substring(4, 6)).append(" ")
					.append(id.substring(6, 7)).toString();
		return str;
	}

	static Command getBackCommand(CameraScreen screen) {
		return screen.backCommand;
	}

	static QrMidlet getMidlet(CameraScreen screen) {
		return screen.midlet;
	}
}
