/*
 * Canvas holding a BookmarkList reference whose paint method draws nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class PreviewCanvas extends Canvas {
    private final BookmarkList owner;

    PreviewCanvas(BookmarkList list) {
        this.owner = list;
    }

    protected final void paint(Graphics g) {
    }
}
