import javax.microedition.lcdui.Form;

/**
 * Thin wrapper: every call is forwarded to one ResultManager created with the midlet.
 */
public final class ResultScreen {
	private QrMidlet midlet;
	private ResultManager sender;

	/**
	 * Creates a new instance of ResultScreen
	 */
	public ResultScreen(QrMidlet midlet) {
		this.midlet = midlet;
		sender = new ResultManager(this.midlet);
	}

	public final Form getForm() {
		return sender.getForm();
	}

	public final void send(String value, String symbology, String checksum) {
		sender.show(value, symbology, checksum);
	}

	public final void show() {
		sender.startAction();
	}

	public final void hide() {
		sender.dispose();
	}

	public final void reset() {
		sender.stopAction();
	}
}
