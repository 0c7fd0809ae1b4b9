/*
 * Gives each result screen a shared frame: the constructor builds one Form carrying a Ticker, plus
 * a ScreenLoader splash, and subclasses fill that form in populate and carry out their action in
 * activate. showForm puts the form on the display, while showError reuses the same form for a
 * message, plays a sound, pauses and returns to the camera. For sharing, showMenu offers an SMS or
 * email choice, and showSendDialog builds the matching input form and wires its fields to a
 * ResultCommandListener; sendSms and sendEmail do the sending.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public abstract class ActionScreen {
	protected QrMidlet midlet;
	protected String uri;
	protected ScreenLoader splash;
	protected List menuList;
	protected Form form = null;
	/**
	 * Attached to form in the constructor, so setting its text changes the form's banner; showForm
	 * also reads it.
	 */
	protected Ticker ticker = null;

	public abstract void populate();

	/**
	 * Loads "/Graphics/<productname>/<name>.jpg"; any failure yields an ImageItem with a null
	 * image.
	 */
	protected final ImageItem loadImageItem(String name) {
		Image p = null;
		try {
			p = Image.createImage(new StringBuffer().append("/Graphics/")
					.append(midlet.productname).append("/").append(name)
					.append(".jpg").toString());
		} catch (Exception e) {
			p = null;
		}

		// A missing or unreadable image still yields an item, so callers can append the result
		// without a null check.
		return new ImageItem(null, p, ImageItem.LAYOUT_CENTER, null);
	}

	/**
	 * After this, getForm returns null and showError or showForm would throw NullPointerException,
	 * so call it only once the screen is finished.
	 */
	public final void clear() {
		splash = null;
		form = null;
		ticker = null;
		menuList = null;
	}

	public abstract void activate();

	public void onShow() {

	}

	protected String subject;
	protected String body;
	protected String phoneNumber;
	protected String emailAddress;

	/**
	 * Creates a new instance of ActionScreen
	 */
	public ActionScreen(QrMidlet midlet, String uri, String symbology) {
		this.midlet = midlet;
		this.splash = new ScreenLoader();
		this.form = new Form("");
		this.ticker = new Ticker("");
		this.form.setTicker(ticker);
		this.uri = uri;
	}

	public final Form getForm() {
		return form;
	}

	/**
	 * Steps run in order on the caller's thread: the splash, then the form with the message
	 * appended, the error sound, a 500 ms sleep and finally the camera. If the sleep is
	 * interrupted, the trace is printed and the camera is not shown.
	 */
	protected final void showError(String str) {
		try {
			splash.setTitleKey(splash.errorType);
			splash.show(midlet);
			ticker.setString(Strings.get("STR_ERROR_NO_BARCODE_DETECTED"));
			form.setTitle(Strings.get("STR_ERROR_NO_BARCODE_DETECTED"));
			form.append(str);
			form.setCommandListener(midlet);
			showForm();
			AlertType.ERROR.playSound(Display.getDisplay(midlet));
			Thread.sleep(500);
			midlet.showCamera();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	protected final void showForm() {
		
		Display.getDisplay(midlet).setCurrent(form);
			// The info sound is skipped only when the ticker text is exactly "Error"; any other
			// text, including empty, plays it.
			if (!ticker.getString().equals("Error"))
				AlertType.INFO.playSound(Display.getDisplay(midlet));
	}

	public final void sendSms(String number, String body)
			throws IOException {
		MessageConnection conn = null;
		try {
			String smsPort = midlet.getAppProperty("SMS-Port");
			String addr = smsPort == null ? new StringBuffer()
					.append("sms://").append(number).toString() : new StringBuffer()
					.append("sms://").append(number).append(":").append(
							smsPort).toString();
			conn = (MessageConnection) Connector.open(addr);
			TextMessage tmsg = (TextMessage) conn.newMessage("text");
			tmsg.setAddress(addr);
			tmsg.setPayloadText(body);
			conn.send(tmsg);
		} catch (Exception e) {
			throw e;
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	public final void sendEmail(String address, String subject, String body) {
		// An invalid address, a null argument or a failed platform request all leave through the
		// catch below as the original exception, thrown without being declared.
		try {
			String str = address;
			boolean validAddress =str.indexOf('@') >= 0 ? str.lastIndexOf('.') > str.indexOf( '@', 0) && str.indexOf(' ', 0) < 0 : false;
			if (!validAddress)
				throw new Exception();

			// Subject and body are percent-encoded, so an '&', '#' or '%' in them stays in its
			// value.
			String mailto = new StringBuffer().append("mailto:").append(address)
					.append("?subject=").append(MessageParser.encode(subject)).append("&body=").append(
							MessageParser.encode(body)).toString();
			// Any space still in the URI becomes %20 before it is handed to the platform.
			String request = MessageParser.replaceAll(mailto, " ", "%20");
			midlet.platformRequest(request);
		} catch (Exception e) {
			// Propage l'exception sans la déclarer
			throw ActionScreen.<RuntimeException>rethrowUnchecked(e);
		}
	}

	/**
	 * Type 0 builds the SMS form (number and message); any other value builds the email form
	 * (address, subject and message). The listener gets all fields and both send commands either
	 * way. A MIDP TextField rejects initial text longer than its maximum, so a number over 20
	 * characters, or a subject or address over 255, throws IllegalArgumentException here.
	 */
	protected final void showSendDialog(int type, String number, String address,
			String subject, String body) {
		TextField numberField = new TextField(Strings.get("STR_ITEM_NUMBER"), number,
				20, TextField.PHONENUMBER);
		// A longer text to share widens the message field, which would otherwise refuse it.
		TextField messageField = new TextField(Strings.get("STR_DLG_MESSAGE"), body,
				body == null ? 255 : Math.max(255, body.length()), TextField.ANY);
		TextField subjectField = new TextField(Strings.get("STR_EMAIL_SUBJECT"),
				subject, 255, TextField.ANY);
		TextField emailField = new TextField("Email", address, 255, TextField.EMAILADDR);

		Command sendSmsCommand = new Command(Strings.get("STR_TITLE_SMS"), Command.SCREEN, 1);
		Command sendEmailCommand = new Command(Strings.get("STR_TITLE_EMAIL"), Command.SCREEN, 1);
		Command backCommand = new Command(Strings.get("STR_MENU_BACK"), Command.BACK, 1);

		// A local ticker; the shared form's ticker field is left unchanged.
		Ticker ticker = new Ticker(Strings.get("STR_BANNER_SEND_TEXT"));

		Form sendForm = null;

		if (type == 0) {
			sendForm = new Form(Strings.get("STR_TITLE_SMS"));
			sendForm.append(numberField);
			sendForm.append(messageField);
			sendForm.addCommand(backCommand);
			sendForm.addCommand(sendSmsCommand);
		} else {
			sendForm = new Form(Strings.get("STR_TITLE_EMAIL"));
			sendForm.append(emailField);
			sendForm.append(subjectField);
			sendForm.append(messageField);
			sendForm.addCommand(backCommand);
			sendForm.addCommand(sendEmailCommand);
		}

		sendForm.setTicker(ticker);
		sendForm.setCommandListener(new ResultCommandListener(this,
				sendSmsCommand, numberField, messageField, sendEmailCommand,
				emailField, subjectField, backCommand));

			Display.getDisplay(midlet).setCurrent(sendForm);
	}

	/**
	 * The share menu's choice: 0 SMS, 1 email. The fields come in the order every share hook
	 * fills them, so the content to share (emailAddress) arrives last and becomes the message.
	 */
	public final void performAction(int type, String phoneNumber, String subject,
			String address, String body) {
		// Arguments are reordered: the address moves before the subject to fit the signature of
		// showSendDialog.
		showSendDialog(type, phoneNumber, address, subject, body);
	}

	protected final void showMenu() {
		Ticker menuTicker = new Ticker(Strings.get("STR_BANNER_SEND_TEXT"));
		// Index 0 is SMS and index 1 is email, matching the type values that showSendDialog
		// expects.
		String items[] = { Strings.get("STR_TITLE_SMS"), Strings.get("STR_TITLE_EMAIL")};
		// An implicit list, so choosing an entry fires the select command.
		this.menuList = new List(Strings.get("STR_MENU_OPTIONS"), List.IMPLICIT, items, null);
		this.menuList.setTicker(menuTicker);
		Command backCommand = new Command(Strings.get("STR_MENU_BACK"), Command.BACK, 1);
		this.menuList.addCommand(backCommand);
		SaveCommandListener savecommandlistener = new SaveCommandListener(this,
				backCommand);
		this.menuList.setCommandListener(savecommandlistener);
			Display.getDisplay(this.midlet).setCurrent(this.menuList);
	}

	/**
	 * The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown without a
	 * throws clause at the caller. The return type only lets callers write throw
	 * rethrowUnchecked(e); the method never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
