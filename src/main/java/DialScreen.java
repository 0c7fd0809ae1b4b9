/*
 * Asks the user whether to dial the number in a tel URI and, on activate, hands the dial URI to
 * the platform. populate must run first, since it derives both number and dialUri.
 */
import javax.microedition.io.ConnectionNotFoundException;

public final class DialScreen extends ActionScreen {
	private String number;
	private String dialUri;

	public DialScreen(QrMidlet midlet, String uri, String symbology) {
		super(midlet, uri, symbology);
	}

	public final void populate() {
		splash.setTitleKey(splash.callType);
		splash.show(midlet);
		String callUri = uri;
		// Drops the first four characters of the URI. A number starting with 0 has that digit
		// replaced by +33, so tel:0123456789 gives number 0123456789 and dialUri tel:+33123456789.
		number = callUri.substring(4);
		
		
		// Numéro national : conversion au format international
		if (number.startsWith("0")) {
			dialUri = new StringBuffer().append("tel:+33").append(
					number.substring(1)).toString();
		}
		else dialUri = callUri;
		form.deleteAll();
		form.setTitle(new StringBuffer().append(
				Strings.get("STR_DLG_DIAL")).append("?").toString());
		ticker.setString(new StringBuffer().append(
				Strings.get("STR_DLG_DO_YOU_WANT_TO_DIAL_TO_PREFIX")).append(
				" : ").append(number).append(" ?").toString());
		form.append(loadImageItem(splash.callType));
		form.append(new StringBuffer().append("\n").append(number).toString());
		form.addCommand(midlet.saveCommand);
		form.addCommand(midlet.backCommand);
		form.addCommand(midlet.exitCommand);
		form.addCommand(midlet.callCommand);
		form.setCommandListener(midlet);
		showForm();
	}

	public final void activate() {
		try {
			midlet.platformRequest(dialUri);
		} catch (ConnectionNotFoundException e) {
			// Only ConnectionNotFoundException is caught here; it is shown through showError,
			// which returns to the camera.
			showError(Strings.get("STR_ERROR_CAN_NOT_DIAL"));
		}
	}
}
