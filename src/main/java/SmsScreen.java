import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.TextField;

public final class SmsScreen
    extends ActionScreen
{
    private String phone;
    private String message;
    private TextField phoneField, messageField;


    public SmsScreen(QrMidlet midlet, String content, String symbology)
    {
        super(midlet, content, symbology);
    }

    
    public final void populate()
    {
        // parse content
        splash.setTitleKey(splash.smsType);
        splash.show(midlet);
        
        // Skips the six characters of the "smsto:" prefix that ResultManager uses to pick this
        // screen.
        String sub = uri.substring(6);
        // separator is ';' or ':'
        int start = sub.indexOf(";");
        
        // A semicolon takes priority; a colon is used only when no semicolon is present.
        if (start == -1) {
            start = sub.indexOf(":");
        }

        // With neither separator the whole rest is the number and the message is empty.
        phone = start == -1 ? sub : sub.substring(0, start);
        message = start == -1 ? "" : sub.substring(start + 1, sub.length());
        
        // view
        form.deleteAll();
        form.setTitle(Strings.get("STR_TITLE_SMS") + " ?");
        ticker.setString(Strings.get("STR_BANNER_SEND_SMS") + " : " + phone + " ?");
        phoneField = new TextField(Strings.get("STR_DLG_TEL") + " :\n", phone, 32, TextField.PHONENUMBER);
        // A longer message widens the field, which would otherwise refuse it.
        messageField = new TextField(Strings.get("STR_DLG_MESSAGE") + " :\n", message, Math.max(160, message.length()), TextField.ANY);
        form.append(loadImageItem(splash.smsType));
        form.append(phoneField);
        form.append(messageField);

        // commands
        form.addCommand(midlet.backCommand);
        form.addCommand(midlet.exitCommand);
        form.addCommand(midlet.sendCommand);
        form.setCommandListener(midlet);
        
        // show'm
        showForm();
    }


    public final void activate()
    {
        // The number and message are sent as the fields hold them, edited or not.
        phone = phoneField.getString();
        message = messageField.getString();
        try {
            // The platform handles the smsto request first; direct sending is tried only when the
            // platform reports no handler for it.
            midlet.platformRequest("smsto:" + phone + ":" + message);
        }
        catch (ConnectionNotFoundException e) {
            try {
                sendSms(phone, message);
            }
            catch (Exception ex) {
                showError(Strings.get("STR_ERROR_CAN_NOT_SEND_SMS"));
            }
        }
    }
} // end of class SmsScreen
