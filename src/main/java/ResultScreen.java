/*
 * A thin wrapper that passes each call to one ResultManager: send calls show, show calls
 * startAction, hide calls dispose and reset calls stopAction.
 */
import javax.microedition.lcdui.Form;

public final class ResultScreen {
	private QrMidlet midlet;
	private ResultManager manager;

	/**
	 * Creates a new instance of ResultScreen
	 */
	public ResultScreen(QrMidlet midlet) {
		this.midlet = midlet;
		// One manager serves every call for the whole lifetime of this screen.
		manager = new ResultManager(this.midlet);
	}

	public final Form getForm() {
		return manager.getForm();
	}

	public final void send(String text, String errorMessage, String symbology) {
		manager.show(text, errorMessage, symbology);
	}

	public final void show() {
		manager.startAction();
	}

	public final void hide() {
		manager.dispose();
	}

	public final void reset() {
		manager.stopAction();
	}
}
