/*
 * Full-screen Canvas that paints a centred PNG frame of a decoding animation on white. start makes
 * it the current display and schedules a RefreshTask after 1 ms and then every 200 ms on a new
 * Timer; stop cancels it, and setFrame picks which numbered image the next paint loads.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DecodingCanvas extends Canvas {
    private Timer timer;
    private RefreshTask refreshTask;
    private QrMidlet midlet;
    private int frameIndex;

    public DecodingCanvas(QrMidlet midlet) {
        this.midlet = midlet;
        frameIndex = 1;
    }

    public final void start() {
        // A cancelled Timer cannot be rescheduled, so each start creates a new one; stop may be
        // called before start.
        timer = new Timer();
        refreshTask = new RefreshTask(this, midlet);
        timer.schedule(refreshTask, 1, 200);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void stop() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        refreshTask = null;
    }

    public final void setFrame(int f) {
        frameIndex = f;
    }

    protected final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(loadFrameImage(), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    private Image loadFrameImage() {
        try {
            // The PNG is read from the resources on every repaint; an IOException yields null.
            return Image.createImage("/Graphics/" + midlet.productname + "/Decoding/decoding" + frameIndex + ".png");
        } catch (IOException e) {
            return null;
        }
    }
}
