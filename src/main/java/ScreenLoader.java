/*
 * Shows a splash alert for the content type named by titleKey, so setTitleKey must be called
 * before show. show stores the midlet, raises the current thread's priority, builds a new
 * AutoDismissAlert with an image and a localized title, and makes it current. The image is looked
 * up under /Graphics/<productname>/<titleKey>, first as .jpg and then as .png, and may end up
 * null. The logo splash is full screen with its timeout shortened to 1500 ms; other types block
 * the caller for about one second.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class ScreenLoader {
	private AutoDismissAlert alert;
	public String textType = "Text";
	public String urlType = "Url";
	public String callType = "Call";
	public String smsType = "Sms";
	public String lynkeyType = "Lynkey";
	public String emailType = "Email";
	public String bookmarkType = "Bookmark";
	public String vcardType = "Vcard";
	public String mecardType = "Mecard";
	public String logoType = "Logo";
	public String errorType = "Error";
	private QrMidlet midlet;
	private String titleKey;

	public ScreenLoader() {
	}

	public final void setTitleKey(String tkey) {
		titleKey = tkey;
	}

	private Image startupImg() {
		Image image = null;
    String imagePath = "/Graphics/" + midlet.productname + '/'
        + titleKey;

		try {
			image = Image.createImage(imagePath + ".jpg"); 
		}
		catch (IOException e2) {
			try {
				// A failed png load is ignored, leaving the alert without an image.
				image = Image.createImage(imagePath + ".png"); 
			} catch (Exception e1) {
			}
		}
    return image;
	}

  public final AutoDismissAlert getAlert() {
    return alert;
  }

	public final void show(QrMidlet midlet) {
		this.midlet = midlet;
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		alert = null;
		alert = new AutoDismissAlert(Display.getDisplay(midlet));
		alert.setCommandListener(midlet);
		alert.setImage(startupImg());
		if (titleKey.equals(logoType)) {
			alert.setFullScreenMode(true);
		}
		alert.setTitle(Strings.get(titleKey));

		Display.getDisplay(midlet).setCurrent(alert);
		if (titleKey.equals(logoType)) {
			alert.shortenTimeout(1500);
		} else {
			try {
				Thread.sleep(1000);
			} catch (Exception ex2) {
			}
		}
	}

}
