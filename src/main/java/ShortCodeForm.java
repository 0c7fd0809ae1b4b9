/*
 * Builds and shows a short-code entry form: a numeric field of up to 24 characters, an info text,
 * a submit command and a back command, with a UrlCommandListener built from this object as its
 * listener. Static package accessors expose the midlet, the commands, the field and the
 * BrowserLauncher, and buildUrl turns a code into a request URL. Until show runs those accessors
 * return null; release clears the UI references but keeps the midlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/*
 * Shows form to enter short code
 */
public final class ShortCodeForm {

    private QrMidlet midlet;
    private Form form;
    private TextField codeField;
    private StringItem infoItem;
    private Command backCommand;
    private Command submitCommand;
    private BrowserLauncher urlHandler;

    /**
     * Each call builds a new form and launcher, replacing any earlier ones.
     */
    public final void show(QrMidlet midlet) {
        this.midlet = midlet;
        urlHandler = new BrowserLauncher(this.midlet, "", "");

        form = new Form(Strings.get("STR_TITLE_SHORT_CODE"));
        codeField = new TextField(Strings.get("STR_DLG_PLEASE_ENTER_SHORT_CODE"), "", 24, TextField.NUMERIC);
        infoItem = new StringItem("", Strings.get("STR_DLG_APPLICATION_MUST_EXIT_BEFORE_LAUNCHING_BROWSER"));

        form.append(codeField);
        form.append(infoItem);

        // In MIDP a lower priority number is more important, so submit (1) ranks ahead of back
        // (2).
        backCommand = new Command(Strings.get("STR_MENU_BACK"), Command.BACK, 2);
        submitCommand = new Command(Strings.get("STR_TITLE_SHORT_CODE"), Command.OK, 1);
        form.addCommand(submitCommand);
        form.addCommand(backCommand);
        UrlCommandListener commandListener = new UrlCommandListener(this);
        form.setCommandListener(commandListener);
        Display.getDisplay(this.midlet).setCurrent(form);
    }

    /**
     * midlet is kept, so getMidlet still works afterwards while the other accessors return null
     * until show runs again.
     */
    public final void release() {
        form = null;
        codeField = null;
        infoItem = null;
        backCommand = null;
        submitCommand = null;
        urlHandler = null;
    }

    /**
     * Static accessors take the form instance and are visible only within the package.
     */
    static Command getBackCommand(ShortCodeForm form) {
        return form.backCommand;
    }

    static QrMidlet getMidlet(ShortCodeForm form) {
        return form.midlet;
    }

    static Command getSubmitCommand(ShortCodeForm form) {
        return form.submitCommand;
    }

    static TextField getCodeField(ShortCodeForm form) {
        return form.codeField;
    }

    /*
     * Builds Url from code
     */
    static String buildUrl(ShortCodeForm form, String code) {
        // Parameters are joined in the order client, os, jplatform, lang, ver, code with "&"
        // separators; code "12345" makes the URL end in "&code=12345".
        String url = "http://decode.example/?client=ExampleReader&os=J2ME&";
        url = url + "jplatform=" + System.getProperty("microedition.platform") + "&";
        url = url + "lang=" + System.getProperty("microedition.locale") + "&";
        url = url + "ver=" + form.midlet.getAppProperty("MIDlet-Version") + "&";
        url = url + "code=" + code;
        return url;
    }

    static BrowserLauncher getUrlHandler(ShortCodeForm form) {
        return form.urlHandler;
    }
}
