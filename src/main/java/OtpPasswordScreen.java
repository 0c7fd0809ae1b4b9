/*
 * Collects a six-digit password for a one-time code. populate derives otpKey from the scanned
 * uri's prefix, builds the entry form and hands its commands to OtpCommandListener. That listener
 * later reads passwordField and otpKey and fills keyItem, hintItem and descriptionItem through
 * these package-visible fields. toHex formats the listener's MAC output.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class OtpPasswordScreen extends ActionScreen {
    /**
     * Set only by populate; keeps its previous value, null at first, when the uri matches none of
     * the prefixes.
     */
    String otpKey;
    TextField passwordField;
    StringItem keyItem;
    StringItem keyHeader;
    private StringItem promptItem;
    StringItem hintItem;
    StringItem descriptionItem;

    public OtpPasswordScreen(QrMidlet midlet, String url, String symbology) {
        super(midlet, url, symbology);
    }
  
    public final void activate() {
    }
  
    public final void populate() {
        this.splash.setTitleKey(this.splash.lynkeyType);
        this.splash.show(this.midlet);
        String url = this.uri;
        // Prefixes match only in all-lowercase or all-uppercase form; the lowercase literal's
        // length serves both because they are equal. For otps:ABC the key becomes ABC followed by
        // the SIM id; otpe: appends the phone id instead.
        if ((url.startsWith("otp:")) || (url.startsWith("OTP:"))) {
            this.otpKey = url.substring("otp:".length());
        } else if ((url.startsWith("otps:")) || (url.startsWith("OTPS:"))) {
            this.otpKey = (url.substring("otps:".length()) + DeviceInfo.getSimId());
        } else if ((url.startsWith("otpe:")) || (url.startsWith("OTPE:"))) {
            this.otpKey = (url.substring("otpe:".length()) + DeviceInfo.getPhoneId());
        }
        try {
            this.form.deleteAll();
            this.ticker.setString(Strings.get("STR_OTP_PWD"));
            this.promptItem = new StringItem("", Strings.get("STR_OTP_ENTER_PWD"));
            // six-digit numeric password input
            this.passwordField = new TextField("", "", 6, TextField.NUMERIC | TextField.PASSWORD);
            this.keyHeader = new StringItem("", "");
            this.keyItem = new StringItem("", "");
            this.hintItem = new StringItem("", "");
            this.descriptionItem = new StringItem("", "");
            Command createCommand = new Command(Strings.get("STR_MENU_CREATE_CODE"), Command.SCREEN, 1);
            this.form.setTitle(Strings.get("STR_MENU_CREATE_CODE"));
            this.form.append(loadImageItem(this.splash.lynkeyType));
            this.form.append(this.promptItem);
            this.form.append(this.passwordField);
            this.form.append(this.keyItem);
            this.form.append(this.hintItem);
            this.form.addCommand(createCommand);
            this.form.addCommand(this.midlet.backCommand);
            this.form.addCommand(this.midlet.exitCommand);
            Display.getDisplay(this.midlet).setCurrentItem(this.passwordField);
            OtpCommandListener lis = new OtpCommandListener(this, createCommand);
            this.form.setCommandListener(lis);
            showForm();
        } catch (Exception ex) {
            showError(Strings.get("STR_ERROR_CAN_NOT_OPEN_URL"));
        }
    }
  
    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits, with a leading zero
     * below 16: byte -1 gives ff, byte 10 gives 0a.
     */
    public static String toHex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            if (v < 16) {
                sb.append("0");
            }
            sb.append(Integer.toString(v, 16));
        }
        return sb.toString();
    }
}
