/**
 * Shows the scanned URI as an error message, which then returns to the camera; activate does
 * nothing.
 */
public final class BrowserLauncher extends ActionScreen {

	public BrowserLauncher(QrMidlet midlet, String uri, String symbology) {
		super(midlet, uri, symbology);
	}

	public final void populate() {
		this.showError(uri);
	}

	public final void activate() {
	}
}
