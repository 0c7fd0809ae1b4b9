/*
 * Builds and shows a read-only diagnostics form about the device's Java runtime and media
 * capabilities. show assembles the form from an optional logo and two text blocks made by
 * buildSystemInfo and buildMediaInfo. It then attaches a Back command and a CommandReturnListener
 * and makes the form current. The listener finds the Back command through the static
 * getBackCommand accessor. clear drops the references that show created, and a later show call
 * builds them afresh.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ConfigInfoScreen {
    /**
     * Form, items and command are created fresh on every show and set to null by clear, so they
     * are null before the first show.
     */
    private Form form;
    private StringItem systemItem;
    private StringItem mediaItem;
    private Command backCommand;
  
    /**
     * The image path is built from the midlet's productname; on an IOException this returns null
     * and show simply leaves the logo out, so a missing resource does not stop the screen.
     */
    private static Image loadLogo(QrMidlet midlet) {
        try {
            return Image.createImage("/Graphics/" + midlet.productname + "/Settings/java.jpg");
        } catch (IOException ex) {
            return null;
        }
    }
  
    /**
     * All information is gathered synchronously while the form is built, so memory figures and
     * capture probes reflect the moment of the call; calling it again replaces the previous form
     * and command.
     */
    public final void show(QrMidlet midlet) {
        form = new Form("Java Configuration");
        systemItem = new StringItem("System Congiguration", "\n" + buildSystemInfo(midlet) + "\n");
        mediaItem = new StringItem("Media Details", "\n" + buildMediaInfo() + "\n");
        Image logo = loadLogo(midlet);
        if (logo != null) form.append(logo);
        form.append(systemItem);
        form.append(mediaItem);
        // ConfigInfoScreen.getBackCommand hands this exact instance to the listener for identity
        // comparison.
        this.backCommand = new Command("Back", Command.BACK, 1);
        form.addCommand(this.backCommand);
        CommandReturnListener listener = new CommandReturnListener(this, midlet);
        form.setCommandListener(listener);
        Display.getDisplay(midlet).setCurrent(form);
    }
  
    /**
     * Releases the references made by show without touching the display; afterwards getBackCommand
     * returns null until show runs again.
     */
    public final void clear() {
        this.form = null;
        this.backCommand = null;
        this.systemItem = null;
        this.mediaItem = null;
    }
  
    /**
     * A property the device does not define comes back null, and string concatenation then prints
     * the word null, so every line appears even for absent APIs.
     */
    private static String buildSystemInfo(QrMidlet midlet) {
        String configuration = System.getProperty("microedition.configuration");
        String profile = System.getProperty("microedition.profiles");
        String jsr139 = System.getProperty("microedition.platform");
        String encoding = System.getProperty("microedition.encoding");
        String jsr118 = System.getProperty("microedition.locale");
        String capturevideo = System.getProperty("supports.video.capture");
        String jsr75 = System.getProperty("microedition.io.file.FileConnection.version");
        String jsr120sms = System.getProperty("wireless.messaging.sms.smsc");
        String jsr135 = System.getProperty("microedition.media.version");
        String jsr177 = System.getProperty("microedition.smartcardslots");
        String jsr179 = System.getProperty("microedition.location.version");
        String jsr180 = System.getProperty("microedition.sip.version");
        String jsr184 = System.getProperty("microedition.m3g.version");
        String jsr185 = System.getProperty("microedition.jtwi.version");
        String jsr205 = System.getProperty("wireless.messaging.mms.mmsc");
        String jsr211 = System.getProperty("CHAPI-Version");
        String jsr257 = System.getProperty("microedition.contactless.version");
        // Bluetooth support is judged by whether the LocalDevice class loads: the value stays 1.0
        // if it does and becomes the text null otherwise, matching how missing properties print.
        String jsr82 = "1.0";
        try {
            Class.forName("javax.bluetooth.LocalDevice");
        } catch (ClassNotFoundException ex) {
            jsr82 = "null";
        }
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        String info = "Video Capture: " + capturevideo + "\n" + 
        "TotalMemory: " + totalMem + " bytes\n" + 
        "FreeMemory: " + freeMem + " bytes\n" + 
        "Screen Size WxH: " + midlet.getScreenWidth() + "x" + midlet.getScreenHeight() + "\n" + 
        "Profile: " + profile + "\n" + "Encoding: " + encoding + "\n" + "Configuration: " + configuration + "\n" + 
        "JSR135: " + jsr135 + "\n" + "JSR75: " + jsr75 + "\n" + "JSR82: " + jsr82 + "\n" + 
        "JSR118: " + jsr118 + "\n" + "JSR120sms: " + jsr120sms + "\n" + "JSR139: " + jsr139 + "\n" + 
        "JSR177: " + jsr177 + "\n" + "JSR179: " + jsr179 + "\n" + "JSR180: " + jsr180 + "\n" + 
        "JSR184: " + jsr184 + "\n" + "JSR185: " + jsr185 + "\n" + "JSR205mms: " + jsr205 + "\n" + 
        "JSR211: " + jsr211 + "\n" + "JSR257: " + jsr257 + "\n";
        return info;
    }
  
    /**
     * Produces labelled sections in order: raw video.encodings, capture content types one per
     * line, snapshot encodings one per line, all content types and protocols space-separated, the
     * platform name, then one supported or not supported line for each of five capture locators.
     */
    private static String buildMediaInfo() {
        String info;
        StringBuffer result = new StringBuffer("");
        String s = System.getProperty("video.encodings");
        result.append("video.encodings:\n");
        result.append(s + "\n");
        String[] ts = Manager.getSupportedContentTypes("capture");
        int i = 0;
        result.append("capture:\n");
        for (i = 0; i < ts.length; i++) {
            result.append(ts[i] + "\n");
        }
        result.append("video.snapshot.encodings:\n");
        if ((s = System.getProperty("video.snapshot.encodings")) != null) {
            i = 0;
            int index;
            // Splitting moves next past each space: for "a b" the loop emits a, then the tail
            // after the last space adds b; two adjacent spaces would produce an empty line.
            int next = 0;
            // the encodings are separated by single spaces
            for (; (index = s.indexOf(" ", next)) != -1; next = index + 1) {
                result.append(s.substring(next, index) + "\n");
            }
            result.append(s.substring(next) + "\n");
        } else {
            // When the property is absent the section shows default instead of null.
            result.append("default\n");
        }
        result.append("getSupportedContentTypes:\n");
        // Passing null asks for the content types of every supported protocol; entries share one
        // line separated by spaces, leaving a trailing space.
        ts = Manager.getSupportedContentTypes(null);
        for (i = 0; i < ts.length; i++) {
            result.append(ts[i] + " ");
        }
        result.append("\n" + "getSupportedProtocols:\n");
        ts = Manager.getSupportedProtocols(null);
        for (i = 0; i < ts.length; i++) {
            result.append(ts[i] + " ");
        }
        result.append("\n" + "microedition.platform:\n");
        String mp = System.getProperty("microedition.platform");
        result.append(mp + "\n");
        // A locator counts as supported when createPlayer throws no exception; the player is closed
        // at once, never started or realized.
        try {
            Player cap = Manager.createPlayer("capture://image");
            cap.close();
            info = "capture://image is supported.\n";
        } catch (Exception ex) {
            info = "capture://image is not supported.\n";
        }
        result.append(info);
        try {
            Player cap = Manager.createPlayer("capture://video");
            cap.close();
            info = "capture://video is supported.\n";
        } catch (Exception ex) {
            info = "capture://video is not supported.\n";
        }
        result.append(info);
        try {
            Player cap = Manager.createPlayer("capture://devcam0");
            cap.close();
            info = "capture://devcam0 is supported.\n";
        } catch (Exception ex) {
            info = "capture://devcam0 is not supported.\n";
        }
        result.append(info);
        try {
            Player cap = Manager.createPlayer("capture://devcam1");
            cap.close();
            info = "capture://devcam1 is supported.\n";
        } catch (Exception ex) {
            info = "capture://devcam1 is not supported.\n";
        }
        result.append(info);
        try {
            Player cap = Manager.createPlayer("capture://camera");
            cap.close();
            info = "capture://camera is supported.\n";
        } catch (Exception ex) {
            info = "capture://camera is not supported.\n";
        }
        result.append(info);
        return result.toString();
    }
    
    /**
     * Static access to the private field; returns null before show or after clear.
     */
    static Command getBackCommand(ConfigInfoScreen screen) {
        return screen.backCommand;
    }
}
