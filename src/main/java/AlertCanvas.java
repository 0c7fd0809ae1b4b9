import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A splash drawn on a canvas: its image in the middle and its title below. It remembers its
 * command listener; close() goes back to the screen that was current when it was made.
 */
public class AlertCanvas extends Canvas {
	private final Display display;
	private final Displayable previous;
	private Image image;
	private CommandListener listener;

	public AlertCanvas(Display display) {
		this.display = display;
		// Captured here, so close() returns to the screen current when this canvas was built, not
		// when it was shown.
		this.previous = display.getCurrent();
	}

	public final void setImage(Image image) {
		this.image = image;
		repaint();
	}

	public void setCommandListener(CommandListener l) {
		// Displayable offers no getter for its listener, so a copy is kept for getListener().
		super.setCommandListener(l);
		listener = l;
	}

	public final CommandListener getListener() {
		return listener;
	}

	public final void close() {
		if (previous != null)
			display.setCurrent(previous);
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		// Cleared to white first, so with no image and no title the canvas is plain white.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		if (image != null)
			g.drawImage(image, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
		String title = getTitle();
		if (title != null) {
			g.setColor(0);
			g.drawString(title, w / 2, h - 4, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
}
