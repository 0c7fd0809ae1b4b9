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
      // microedition.platform may be null, hence the check.
      String platform = System.getProperty("microedition.platform");
      // BlackBerry devices need a field-based video display
      if ((platform != null) && (platform.indexOf("RIM") >= 0))
      {
         // Mode 0 is USE_GUI_PRIMITIVE, returning a UI field; mode 1 is USE_DIRECT_VIDEO, drawing
         // onto this canvas.
         control.initDisplayMode(0, "net.rim.device.api.ui.Field");
      }
      else
      {
         control.initDisplayMode(1, this);
      }
      try {
         // Failure to go fullscreen is logged, and the video is still shown.
         control.setDisplayFullScreen(true);
      }
      catch (MediaException e) {
         e.printStackTrace();
      }
      control.setVisible(true);
   }

   /**
    * Fills black behind the video overlay.
    */
   public final void paint(Graphics g) {

      int width = getWidth();
      int height = getHeight();
      g.setColor(0);
      g.fillRect(0, 0, width, height);
   }

   public final void keyPressed(int keyCode) {
      int keyAction = getGameAction(keyCode);

      // Game action 8 is FIRE and triggers capture.
      if (keyAction == Canvas.FIRE)
         midlet.capture();
   }
}
