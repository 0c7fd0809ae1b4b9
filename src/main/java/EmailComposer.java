import javax.microedition.lcdui.TextField;

public final class EmailComposer extends ActionScreen {
	
	/**
	 * Recipient, subject and body strings.
	 */
	private String recipient, subject, body;

	/**
	 * The fields that show them; activate sends what they hold.
	 */
	private TextField recipientField, subjectField, bodyField;
	
	/**
	 * Constructor.
	 */
	public EmailComposer(QrMidlet midlet, String data, String symbology) {
		super(midlet, data, symbology);
	}
	
	/** 
	 * Override. Sends the email, shows an error if it fails.
	 */
    public final void activate() {
    	
		try {
			// Sends the fields as they stand, so the user's edits go too.
			sendEmail(recipientField.getString(), subjectField.getString(), bodyField.getString());
		} catch (Exception e) {
			// Any exception from sending, checked or runtime, ends in this one error message.
			showError(Strings.getString("STR_ERROR_CAN_NOT_SEND_EMAIL"));
		}
    }
	
    /** 
	 * Override.
	 */
	public final void populate() {

		// Show logo on top
		splash.setTitleKey(splash.emailType);
		splash.show(midlet);

		// SMTP:<email address>:<subject>:<content>
		if (uri.startsWith("smtp:") || uri.startsWith("SMTP:")) {
			// Both prefixes are five characters long, so one offset serves either case; mixed case
			// such as "Smtp:" matches no branch.
			String tmp = uri.substring(5);
			// A missing separator leaves the subject or the body empty.
			if (tmp.indexOf(":") == -1) tmp = tmp + ":";
			int p = tmp.indexOf(":");
			recipient = tmp.substring(0, p);
			tmp = tmp.substring(p + 1, tmp.length());
			if (tmp.indexOf(":") == -1) tmp = tmp + ":";
			p = tmp.indexOf(":");
			subject = tmp.substring(0, p);
			if ((tmp.length() - (p + 1)) < 161) {
				body = tmp.substring(p + 1, tmp.length());
			} else {
				body = tmp.substring(p + 1, p + 161);
			}
		}
		// MATMSG syntax
		else if (uri.startsWith("matmsg:") || uri.startsWith("MATMSG:")) {
			// Only the first TO: entry becomes the recipient.
			recipient = MessageParser.parseList("TO:", uri)[0];
			// Remove the space at the beginning
			if (recipient.startsWith(" ")) {
				recipient = recipient.substring(1, recipient.length());
			}
			subject = MessageParser.firstValue("SUB:", uri);
			body = MessageParser.firstValue("BODY:", uri);
		}
		// MAILTO:<email address>, the recipient ends at the first ';'
		else if (uri.startsWith("mailto:") || uri.startsWith("MAILTO:")) {
			// "mailto:" and "MAILTO:" are both seven characters long.
			String tmp = uri.substring(7);
			int p = tmp.indexOf(";");
			if (p == -1) {
				recipient = tmp;
			} else {
				recipient = tmp.substring(0, p);
			}
			// Subject and body are reset so values from an earlier populate call do not carry
			// over.
			subject = "";
			body = "";
		}

		// Clear the form
		form.deleteAll();
		
		// Create Form title
		form.setTitle(Strings.getString("STR_TITLE_EMAIL") + " " + "?");

		// Create caption
		ticker.setString(Strings.getString("STR_BANNER_SEND_MAIL") + " : " + recipient + " ?");
	
        // Create items
        // Each TextField holds at least 160 characters, and as many as the scanned text has, since
        // MIDP rejects longer initial text with IllegalArgumentException.
        int size = Math.max(160, uri.length());
        recipientField = new TextField(Strings.getString("STR_DLG_TO") + ":\n", recipient, size, TextField.EMAILADDR);
        subjectField = new TextField(Strings.getString("STR_EMAIL_SUBJECT") + " :\n", subject, size, TextField.ANY);
        bodyField = new TextField(Strings.getString("STR_DLG_MESSAGE") + " :\n", body, size, TextField.ANY);
        
        // Append items
        form.append(loadImageItem(splash.emailType));                   
        form.append(recipientField);
        form.append(subjectField);
        form.append(bodyField);

        // Update commands
        form.addCommand(midlet.saveCommand);
        form.addCommand(midlet.backCommand);
        form.addCommand(midlet.exitCommand);
        form.addCommand(midlet.sendCommand);
        form.setCommandListener(midlet);
        
        // Show the form
        showForm();
	}
}
