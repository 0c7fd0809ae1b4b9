/*
 * Host stand-in (camera): the player the stand-in Manager hands out for "capture://" locators,
 * with its VideoControl. The preview paints nothing; getSnapshot returns the bytes of the image
 * file named by the system property "camera.image", read at the time of the snapshot.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

final class CapturePlayer implements Player, VideoControl {
    static final String IMAGE_PROPERTY = "camera.image";
    static final String CONTENT_TYPE = "video/raw";

    private final String locator;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private int displayMode = -1;
    private boolean visible;
    private boolean fullScreen;

    CapturePlayer(String locator) {
        this.locator = locator;
    }

    static boolean present() {
        return System.getProperty(IMAGE_PROPERTY) != null;
    }

    private void notOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed: " + locator);
        }
    }

    private void event(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    public void realize() throws MediaException {
        notOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            event(PlayerListener.STARTED, new Long(0));
        }
    }

    public void stop() throws MediaException {
        notOpen();
        if (state == STARTED) {
            state = PREFETCHED;
            event(PlayerListener.STOPPED, new Long(0));
        }
    }

    public void deallocate() {
        notOpen();
        if (state > REALIZED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            MIDletBridge.removeMediaPlayer(this);
            event(PlayerListener.CLOSED, null);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("capture has no media time");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        notOpen();
        return CONTENT_TYPE;
    }

    /**
     * The count is ignored here. In MMAPI, a count of 0 throws IllegalArgumentException, and a
     * started player throws IllegalStateException.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        notOpen();
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("player not realized: " + locator);
        }
        if (type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl")) {
            return this;
        }
        return null;
    }

    // VideoControl

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_DIRECT_VIDEO && mode != USE_GUI_PRIMITIVE) {
            throw new IllegalArgumentException("display mode " + mode);
        }
        if (mode == USE_GUI_PRIMITIVE && arg != null && !arg.equals("javax.microedition.lcdui.Item")) {
            throw new IllegalArgumentException("no GUI primitive " + arg);
        }
        displayMode = mode;
        return null; // the preview paints nothing, directly or through an Item
    }

    public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
        if (displayMode < 0) {
            throw new IllegalStateException("initDisplayMode not called");
        }
        fullScreen = fullScreenMode;
    }

    public void setVisible(boolean visible) {
        if (displayMode < 0) {
            throw new IllegalStateException("initDisplayMode not called");
        }
        this.visible = visible;
    }

    /**
     * imageType is ignored and the file's bytes come back in whatever format the file has. In
     * MMAPI, the snapshot is encoded in the requested type, or PNG when it is null.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("player not realized: " + locator);
        }
        String file = System.getProperty(IMAGE_PROPERTY);
        if (file == null) {
            throw new MediaException("no camera image (system property " + IMAGE_PROPERTY + ")");
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new MediaException("cannot read camera image " + file + ": " + e.getMessage());
        }
    }
}
