/*
 * Builds and shows an About form for the midlet's product. The form holds a banner image if one
 * can be loaded, a caption with five description lines, the MIDlet-Version attribute, and a Back
 * command that a CanvasBackListener handles. Each string key is made by appending
 * midlet.productname to a fixed prefix, so every product needs its own set of entries. release
 * drops the form and its items.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class AboutScreen {
   private Form form;
   private StringItem titleItem;
   private StringItem versionItem;

	   public final void show(QrMidlet midlet) {
	      form = new Form(Strings.getString("STR_MENU_ABOUT"));
	      // Each about line is followed by a newline and a space, so the body text also ends with
	      // one.
	      titleItem = new StringItem(new StringBuffer().append(Strings.getString(new StringBuffer().append("STR_APP_CAPTION_").append(midlet.productname).toString())).append("\n").toString()

	         , new StringBuffer().append(Strings.getString(new StringBuffer().append("STR_DLG_ABOUT2_").append(midlet.productname).toString())).append("\n ").append(Strings.getString(new StringBuffer().append("STR_DLG_ABOUT3_").append(midlet.productname).toString())).append("\n ").append(Strings.getString(new StringBuffer().append("STR_DLG_ABOUT4_").append(midlet.productname).toString())).append("\n ").append(Strings.getString(new StringBuffer().append("STR_DLG_ABOUT5_").append(midlet.productname).toString())).append("\n ").append(Strings.getString(new StringBuffer().append("STR_DLG_ABOUT6_").append(midlet.productname).toString())).append("\n ").toString());
	      // getAppProperty returns null when the attribute is absent, and StringBuffer.append then
	      // writes the text null.
	      versionItem = new StringItem(Strings.getString("STR_DLG_ABOUTVERSION"), new StringBuffer().append(midlet.getAppProperty("MIDlet-Version")).append("\n ").toString());
	      try {
	         // A missing banner throws IOException, which is ignored so that the form still shows
	         // its text.
	         form.append(Image.createImage(new StringBuffer().append("/Graphics/").append(midlet.productname).append("/Banner.jpg").toString()));
	      }
	      catch (IOException e) {
	      }
	      form.append(titleItem);
	      form.append(versionItem);
	      form.addCommand(midlet.backCommand);
	      CanvasBackListener listener = new CanvasBackListener(this, midlet);
	      form.setCommandListener(listener);
	      Display.getDisplay(midlet).setCurrent(form);
	   }

   public final void release() {
      form = null;
      versionItem = null;
      titleItem = null;
   }
}
