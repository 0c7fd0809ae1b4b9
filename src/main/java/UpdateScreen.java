/*
 * Shows a form warning that the application must exit before a browser is launched, with a banner
 * if one loads and its own Back and Exit commands handled by a CommandHandler. The commands are
 * created again on each show, differ from the midlet's shared commands, and are read through the
 * static getters, which return null after release.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class UpdateScreen
{
   private Form form;
   private StringItem messageItem;
   private Command backCommand;
   private Command exitCommand;

   public final void show(QrMidlet midlet)
   {
      form = new Form(Strings.getString("STR_MENU_CHECK_FOR_UPDATES"));
      messageItem = new StringItem("", Strings.getString("STR_DLG_APPLICATION_MUST_EXIT_BEFORE_LAUNCHING_BROWSER"));
      try {
         // Here the banner path uses the STR_DLG_PRODUCTNAME string; if the image is missing, the
         // IOException is ignored and only the message is shown.
         form.append(Image.createImage(new StringBuffer().append("/Graphics/").append(Strings.getString("STR_DLG_PRODUCTNAME")).append("/Banner.jpg").toString()));
      }
      catch (IOException e)
      {
      }
      form.append(messageItem);
      // Command types 2 and 7 are BACK and EXIT in lcdui, with priorities 2 and 1.
      backCommand = new Command(Strings.getString("STR_MENU_BACK"), Command.BACK, 2);
      exitCommand = new Command(Strings.getString("STR_MENU_EXIT"), Command.EXIT, 1);
      form.addCommand(exitCommand);
      form.addCommand(backCommand);
      CommandHandler handler = new CommandHandler(this, midlet);
      form.setCommandListener(handler);
      Display.getDisplay(midlet).setCurrent(form);
   }

   public final void release()
   {
      form = null;
      messageItem = null;
      backCommand = null;
      exitCommand = null;
   }

   static Command getBackCommand(UpdateScreen screen)
   {
      return screen.backCommand;
   }

   static Command getExitCommand(UpdateScreen screen)
   {
      return screen.exitCommand;
   }
}
