import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera: a player for the capture locator and its VideoControl. The player is made on the
 * first getVideoControl after a stop, so a closed camera opens again when it is next shown.
 */
public final class CameraCapture {
	public QrMidlet midlet;
	private String locator;
	private Player player;
	private VideoControl videoControl;

	public CameraCapture(String locator, QrMidlet midlet) {
		this.locator = locator;
		this.midlet = midlet;
	}

	/**
	 * Null when the device has no camera for the locator.
	 */
	public final VideoControl getVideoControl() {
		// Only a stopped camera (player null) is reopened; a live player and its control are
		// reused.
		if (player == null) {
			try {
				player = Manager.createPlayer(locator);
				player.realize();
				videoControl = (VideoControl) player.getControl("VideoControl");
			} catch (Exception e) {
				// createPlayer gives null or throws when there is no camera
				stopPlayer();
			}
		}
		return videoControl;
	}

	public final void startPreview() {
		try {
			if (player != null)
				player.start();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void stopPlayer() {
		if (player != null)
			player.close();
		// Cleared even when there was no player, so the next getVideoControl builds a fresh one.
		player = null;
		videoControl = null;
	}

	public final byte[] takeSnapshot() throws MediaException {
		// Needs a control from getVideoControl since the last stopPlayer; otherwise videoControl
		// is null here.
		return videoControl.getSnapshot(null);
	}

	public final boolean isActive() {
		return player != null && player.getState() == Player.STARTED;
	}

	/**
	 * Keeps the first of the usual camera locators, the current one first, that gives a player.
	 */
	public final void detect() {
		// The current locator is tried first, so a working one is kept; if none works it stays
		// unchanged.
		String[] locators = { locator, "capture://video", "capture://image",
				"capture://devcam0", "capture://devcam1", "capture://camera" };
		for (int i = 0; i < locators.length; i++) {
			try {
				Player p = Manager.createPlayer(locators[i]);
				if (p != null) {
					// The probe player is closed at once; only its locator is kept, and
					// getVideoControl opens its own.
					p.close();
					locator = locators[i];
					return;
				}
			} catch (Exception e) {
			}
		}
	}
}
