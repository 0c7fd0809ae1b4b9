/*
 * Full-screen canvas that hosts the camera preview: the constructor attaches the VideoControl,
 * paint only clears the canvas to black, and the FIRE key asks the midlet to capture.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public final class VideoCanvas extends Canvas
{
   private QrMidlet midlet;

   public VideoCanvas(QrMidlet midlet, VideoControl control)
   {
      this.midlet = midlet;
      String platform = System.getProperty("microedition.platform");
      // BlackBerry devices need a field-based video display
      if ((platform != null) && (platform.indexOf("RIM") >= 0))
      {
         // USE_GUI_PRIMITIVE returns a UI field; USE_DIRECT_VIDEO draws onto this canvas.
         control.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, "net.rim.device.api.ui.Field");
      }
      else
      {
         control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
      }
      try {
         // A MediaException from full-screen mode is only printed, and the preview is still made
         // visible.
         control.setDisplayFullScreen(true);
      }
      catch (MediaException e) {
         e.printStackTrace();
      }
      control.setVisible(true);
   }

   public final void paint(Graphics g) {

      int width = getWidth();
      int height = getHeight();
      // Only a black background is drawn here; the preview itself comes from the VideoControl.
      g.setColor(0);
      g.fillRect(0, 0, width, height);
   }

   public final void keyPressed(int keyCode) {
      // Keys are mapped through getGameAction, so the device decides which keys count as FIRE; all
      // other actions do nothing.
      int keyAction = getGameAction(keyCode);

      // FIRE triggers capture.
      if (keyAction == Canvas.FIRE)
         midlet.capture();
   }
}
