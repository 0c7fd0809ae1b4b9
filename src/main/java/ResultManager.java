/*
 * Classifies a decoded string by its lowercase prefix and builds the matching ActionScreen, kept
 * in current. show picks the screen and calls its populate; startAction and stopAction then
 * forward to that screen's activate and onShow, and getForm exposes its form, so show must run
 * before them. dispose clears the screen and drops it.
 */
import javax.microedition.lcdui.Form;

public final class ResultManager
{
    private QrMidlet midlet;
    /**
     * These type names are compared with equals inside show only and never leave this class.
     */
    private String TYPE_URL = "URL";
    private String TYPE_SHORTCODE = "SHORTCODE";
    private String TYPE_BOOKMARK = "BOOKMARK";
    private String TYPE_TEXT = "TEXT";
    private String TYPE_CALL = "CALL";
    private String TYPE_SMS = "SMS";
    private String TYPE_EMAIL = "EMAIL";
    private String TYPE_MECARD = "MECARD";
    private String TYPE_VCARD = "VCARD";
    private String TYPE_OTP = "OTP";
    private String TYPE_COPYRIGHT = "COPYRIGHT";
    /**
     * Null until show runs and again after dispose; startAction and stopAction need show to have
     * run first.
     */
    private ActionScreen current;


    public final void dispose()
    {
        if(current != null) {
            // The screen clears its own state before the reference is dropped.
            current.clear();
            current = null;
        }
    }


    public final void show(String target, String errorMessage, String symbology)
    {
        // Any non-empty errorMessage bypasses content classification, and the screen is built from the
        // errorMessage rather than the target.
        if (!errorMessage.equals("")) {
            current = new BrowserLauncher(midlet, errorMessage, symbology);
        }
        else {
            
            String lcase = target.toLowerCase();
            // default
            String classification = TYPE_TEXT;
            
            // Tests run in order and the first match wins: URL prefixes come first, then the digit
            // prefixes, so any text beginning 11, 15 or 202, such as 1500 yen, is treated as a
            // short code.
            if (lcase.startsWith("http://")
                || lcase.startsWith("https://")
                || lcase.startsWith("urlto:")
                || lcase.startsWith("www.")
                )
            {
                classification = TYPE_URL;
            }
            else if(lcase.startsWith("202")
                    || lcase.startsWith("11")
                    || lcase.startsWith("15")
                )
            {
                // short code
                classification = TYPE_SHORTCODE;
            }
            else if (lcase.startsWith("otp:")
                     || lcase.startsWith("otpe:")
                     || lcase.startsWith("otps:"))
            {
                classification = TYPE_OTP;
            }
            else if (lcase.startsWith("mebkm:"))
            {
                // bookmark
                classification = TYPE_BOOKMARK;
            }
            else if (lcase.startsWith("tel:"))
            {
                classification = TYPE_CALL;
            }
            else if (lcase.startsWith("smsto:"))
            {
                classification = TYPE_SMS;
            }                        
            else if (lcase.startsWith("smtp:")
                     || lcase.startsWith("matmsg:")
                     || lcase.startsWith("mailto:")
                )
            {
                // smtp:, matmsg: and mailto: all go to EmailComposer with the full target.
                classification = TYPE_EMAIL;
            }
            else if(lcase.startsWith("mecard:")) {
                classification = TYPE_MECARD;
            }
            else if(lcase.startsWith("begin:vcard")) {
                classification = TYPE_VCARD;
            }
            else if(lcase.startsWith("show@copyright@")) {
                classification = TYPE_COPYRIGHT;
            }

            // show class based on classification
            if (classification.equals(TYPE_URL)) {
                current = new UrlOpenScreen(midlet, target, symbology);
            }
            else if (classification.equals(TYPE_SHORTCODE)) {
                // Short codes go to UrlConfirmScreen rather than UrlOpenScreen.
                current = new UrlConfirmScreen(midlet, target, symbology);
            }
            else if(classification.equals(TYPE_OTP)) {
                current = new OtpPasswordScreen(midlet, target, symbology);
            }
            else if (classification.equals(TYPE_BOOKMARK)) {
                current = new BookmarkUrlScreen(midlet, target, symbology);
            }
            else if (classification.equals(TYPE_TEXT)) {
                // TEXT is also the default, so content matching no prefix lands here.
                current = new TextScreen(midlet, target, symbology);
            }
            else if (classification.equals(TYPE_CALL)) {
                current = new DialScreen(midlet, target, symbology);
            }
            else if (classification.equals(TYPE_SMS)) {
                current = new SmsScreen(midlet, target, symbology);
            }                        
            else if (classification.equals(TYPE_EMAIL)) {
                current = new EmailComposer(midlet, target, symbology);
            }
            else if(classification.equals(TYPE_MECARD)) {
                current = new ContactForm(midlet, target, symbology);
            }
            else if(classification.equals(TYPE_VCARD)) {
                current = new ContactScreen(midlet, target, symbology);
            }
            else if(classification.equals(TYPE_COPYRIGHT)) {
                current = new TextScreen
                    (midlet, "Copyright Sample Works 2008-2009", "");
            }
            else{
                current = new BrowserLauncher(midlet, errorMessage, symbology);
            }
        }
        
        // do the rest
        current.populate();
    }


    public final void startAction()
    {
        // Runs activate on the screen built by the last show.
        current.activate();
    }

    public final void stopAction()
    {
        // Forwards to onShow of the current screen.
        current.onShow();
    }

    public ResultManager(QrMidlet midlet)
    {
        this.midlet = midlet;
    }

    public final Form getForm()
    {
        // Null before any show or after dispose.
        if (current == null) {
            return null;
        }
        return current.getForm();
    }
} // end of class ResultManager
