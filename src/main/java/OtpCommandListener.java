/*
 * Handles the commands of the one-time-password form. Back drops the screen's input items and
 * returns to the camera, and Exit quits the midlet. The create command turns the typed six-digit
 * password plus the screen's otpKey into a ten-character code shown in pairs. It reads and
 * rewrites OtpPasswordScreen's fields directly, so populate must have created them before any
 * command arrives.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.StringItem;

final class OtpCommandListener implements CommandListener {
    /**
     * Compared by identity in commandAction; it is the instance populate added to the form.
     */
    private final Command createCommand;
    private final OtpPasswordScreen screen;

    OtpCommandListener(OtpPasswordScreen screen, Command createCommand) {
        this.screen = screen;
        this.createCommand = createCommand;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.screen.midlet.backCommand) {
            // Items are dropped on back; populate recreates them before the form is
            // shown again.
            this.screen.passwordField = null;
            this.screen.keyItem = null;
            this.screen.hintItem = null;
            this.screen.midlet.showCamera();
            return;
        }
        if (c == this.screen.midlet.exitCommand) {
            this.screen.midlet.exitApp();
            return;
        }
        // Any SCREEN command is treated like the create command.
        if ((c == createCommand) || (c.getCommandType() == Command.SCREEN)) {
            // Only input of exactly six characters passes; anything else, including empty, just
            // updates the hint and leaves the form unchanged.
            if ((this.screen.passwordField.getString().compareTo("") == 0) || (this.screen.passwordField.getString().length() != 6)) {
                this.screen.hintItem.setText(Strings.get("STR_OTP_FILLPWD"));
                return;
            }
            // The form is rebuilt without the prompt and password field, so after a successful
            // create only image, header, code, hint and description remain.
            this.screen.form.deleteAll();
            this.screen.form.append(this.screen.loadImageItem(this.screen.splash.lynkeyType));
            this.screen.form.append(this.screen.keyHeader);
            this.screen.form.append(this.screen.keyItem);
            this.screen.form.append(this.screen.hintItem);
            this.screen.form.append(this.screen.descriptionItem);
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            this.screen.keyHeader.setFont(f);
            this.screen.keyHeader.setText("\n" + Strings.get("STR_OTP_LYNKEY") + ":\n");
            this.screen.keyItem.setFont(f);
            StringItem si = this.screen.keyItem;
            StringBuffer content = new StringBuffer().append("\n");
            OtpPasswordScreen s = this.screen;
            String password = s.passwordField.getString();
            String message = password + s.otpKey;
            // MAC over password + key, keyed with the password itself
            Hmac mac = new Hmac(new Sha1Digest());
            byte[] b = new byte[mac.getMacSize()];
            byte[] input = message.getBytes();
            mac.init(new MacKey(password.getBytes()));
            mac.update(input, 0, input.length);
            mac.doFinal(b, 0);
            OtpPasswordScreen.toHex(b);
            // The code comes from the MAC bytes by Base64-encoding them, hex-encoding that result
            // and keeping the first ten hex characters.
            String result = OtpPasswordScreen.toHex(Base64.encode(b));
            String digits = result.substring(0, 10);
            // Ten characters are shown as five pairs: 0123456789 becomes 01 - 23 - 45 - 67 - 89.
            result = digits.substring(0, 2) + " - " + digits.substring(2, 4) + " - " + digits.substring(4, 6) + " - " + digits.substring(6, 8) + " - " + digits.substring(8, 10);
            si.setText(content.append(result).append("\n").toString());
            this.screen.hintItem.setText("\n" + Strings.get("STR_OTP_LYNKEY_DESC1"));
            this.screen.descriptionItem.setText("\n" + Strings.get("STR_OTP_LYNKEY_DESC2"));
        }
    }
}
