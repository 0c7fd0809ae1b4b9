/*
 * Builds and shows a form for inviting a friend by SMS. It has a phone-number field of up to 20
 * characters, a message field of up to 160, and Send and Back commands handled by an
 * InviteCommandListener that is given this form and the midlet. The static package-level accessors
 * return the commands, the fields and the BrowserLauncher screen; they give null before show and
 * after close.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/*
 * Shows form to invite a friend by SMS
 */
public final class InviteForm {

    private QrMidlet midlet;
    private Form form;
    private TextField phoneField;
    private TextField messageField;
    private Command backCommand;
    private Command sendCommand;
    private BrowserLauncher screen;

    public final void show(QrMidlet midlet) {
        this.midlet = midlet;
        // A new BrowserLauncher with empty strings is made on each show, and getScreen returns it
        // as an ActionScreen.
        screen = new BrowserLauncher(this.midlet, "", "");

        form = new Form(Strings.get("STR_MENU_INVITE_FRIEND"));
        phoneField = new TextField(Strings.get("STR_DLG_TEL"), "", 20, TextField.PHONENUMBER);
        messageField = new TextField(Strings.get("STR_DLG_MESSAGE"), "", 160, TextField.ANY);

        form.append(phoneField);
        form.append(messageField);

        backCommand = new Command(Strings.get("STR_MENU_BACK"), Command.BACK, 2);
        // Send has priority 1 and Back 2, so the device may place Send more prominently.
        sendCommand = new Command(Strings.get("STR_MENU_SEND"), Command.OK, 1);
        form.addCommand(sendCommand);
        form.addCommand(backCommand);
        form.setCommandListener(new InviteCommandListener(this, this.midlet));
        Display.getDisplay(this.midlet).setCurrent(form);
    }

    /**
     * Drops the UI references.
     */
    public final void close() {
        // The display is left as it is; a later show rebuilds every element.
        form = null;
        phoneField = null;
        messageField = null;
        backCommand = null;
        sendCommand = null;
        screen = null;
    }

    static Command getBackCommand(InviteForm form) {
        return form.backCommand;
    }

    static Command getSendCommand(InviteForm form) {
        return form.sendCommand;
    }

    static TextField getPhoneField(InviteForm form) {
        return form.phoneField;
    }

    static TextField getMessageField(InviteForm form) {
        return form.messageField;
    }

    static ActionScreen getScreen(InviteForm form) {
        return form.screen;
    }
}
