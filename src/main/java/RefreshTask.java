/*
 * Each timer run shows the decoding canvas with the next animation frame, repainting it and making
 * it current; frames cycle 1 to 5, then restart.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

final class RefreshTask
  extends TimerTask
{
  private int frame;
  private DecodingCanvas canvas;
  private QrMidlet midlet;
  
  RefreshTask(DecodingCanvas canvas, QrMidlet midlet)
  {
    frame = 1;
    this.canvas = canvas;
    this.midlet = midlet;
  }
  
  public final void run()
  {
    canvas.setFrame(frame);
    canvas.repaint();
    Display.getDisplay(midlet).setCurrent(canvas);
    frame += 1;
    if (frame == 6) frame = 1;
  }
}
