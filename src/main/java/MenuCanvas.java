import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class MenuCanvas extends Canvas {

	MenuCanvas(QrMidlet midlet) {
	}

	/**
	 * Anchor 0 is treated as TOP|LEFT, and the lines are 10 pixels apart.
	 */
	protected final void paint(Graphics g) {
		// The canvas is cleared first, or the screen shown before stays under the text.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawString(Strings.get("STR_ERROR_CAMERA_GENERAL"), 0, 0, 0);
		g.drawString(Strings.get("STR_ERROR_CAMERA_NOT_AVAILABLE"), 0, 10, 0);
	}
}
