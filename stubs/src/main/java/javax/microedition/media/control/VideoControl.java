/*
 * Host stand-in (camera): MicroEmulator has no VideoControl. Only the members the MIDlet calls.
 * The capture player of the stand-in Manager implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    /** The image the camera sees, in the encoding asked for (null: the device's default). */
    byte[] getSnapshot(String imageType) throws MediaException;
}
