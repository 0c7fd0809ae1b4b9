import java.lang.reflect.Method;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Test support: boots MicroEmulator's Headless host with the MIDlet once per JVM (lcdui images
 * need its device), reads what is on its display, and turns images drawn by ZXing's writers into
 * lcdui Images.
 */
public final class TestHost {
    /**
     * Read and set only in the synchronized boot(), so Headless.main runs once per JVM.
     */
    private static boolean booted; // RMS is kept in memory, so every run starts with empty stores
    /**
     * Only messages starting with this prefix count. The rest of the text is the URL.
     */
    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
    /**
     * A Vector because the host's listener adds from its own thread while tests remove.
     */
    private static final Vector<String> requests = new Vector<>();

    private TestHost() {
    }

    public static synchronized void boot() {
        if (!booted) {
            // the camera stand-in is present when its image property is set; tests name the file
            // before a snapshot
            if (System.getProperty("camera.image") == null)
                System.setProperty("camera.image", "target/camera.png");
            // the host shows each platformRequest as an info message
            org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
                if (text != null && text.startsWith(REQUEST))
                    requests.addElement(text.substring(REQUEST.length()));
            });
            // The system class loader lets the MIDlet share classes with the tests, so the
            // QrMidlet casts here work.
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "QrMidlet"});
            booted = true;
        }
    }

    /** The MIDlet the host runs; started again when an earlier job exited it. */
    public static QrMidlet midlet() throws InterruptedException {
        boot();
        if (!(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof QrMidlet)) {
            ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
            for (int i = 0; i < 100 && !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof QrMidlet); i++)
                Thread.sleep(50);
        }
        // After 5 s without a start, this gives null, or a ClassCastException if another MIDlet is
        // current.
        return (QrMidlet) org.microemu.MIDletBridge.getCurrentMIDlet();
    }

    /** True once the MIDlet has been destroyed (the host then shows its launcher). */
    public static boolean exited() {
        return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof QrMidlet);
    }

    /** Forgets the platformRequests seen so far. */
    public static void clearRequests() {
        requests.removeAllElements();
    }

    /** Waits up to 5 s for the next platformRequest URL; null when none came. */
    public static String awaitRequest() throws InterruptedException {
        for (int i = 0; i < 100 && requests.isEmpty(); i++)
            Thread.sleep(50);
        // Oldest first, so requests come back in the order they were made.
        return requests.isEmpty() ? null : requests.remove(0);
    }

    /** Waits up to 5 s for a screen of the given class to be current (lcdui sets it later). */
    public static Displayable await(QrMidlet midlet, Class<?> screen) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        for (int i = 0; i < 100 && !screen.isInstance(display.getCurrent()); i++)
            Thread.sleep(50);
        // On timeout this returns whatever is current, so callers check the class themselves.
        return display.getCurrent();
    }

    /** The labels of a screen's commands (MicroEmulator keeps the list package-private). */
    public static Set<String> commands(Displayable d) throws Exception {
        // The method is looked up by name through reflection; renaming it in the lcdui classes
        // breaks this.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Set<String> labels = new TreeSet<>();
        for (Object c : (Vector<?>) m.invoke(d))
            labels.add(((Command) c).getLabel());
        return labels;
    }

    /**
     * Fires the command with this label (null: an implicit List's select) at the screen's own
     * listener, as the user's key press does.
     */
    public static void press(Displayable d, String label) throws Exception {
        Method gl = Displayable.class.getDeclaredMethod("getCommandListener");
        gl.setAccessible(true);
        Command command = List.SELECT_COMMAND;
        if (label != null) {
            command = null;
            Method gc = Displayable.class.getDeclaredMethod("getCommands");
            gc.setAccessible(true);
            for (Object c : (Vector<?>) gc.invoke(d))
                if (((Command) c).getLabel().equals(label))
                    command = (Command) c;
            if (command == null)
                throw new AssertionError("no command " + label + " on " + d);
        }
        ((CommandListener) gl.invoke(d)).commandAction(command, d);
    }

    /** Set modules black, the rest white. */
    public static Image image(com.google.zxing.common.BitMatrix m) {
        return image(m, 0, 255);
    }

    /** Set modules at grey level dark, the rest at light. */
    public static Image image(com.google.zxing.common.BitMatrix m, int dark, int light) {
        // lcdui Images need the booted device.
        boot();
        int w = m.getWidth(), h = m.getHeight();
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                rgb[y * w + x] = 0xFF000000 | 0x010101 * (m.get(x, y) ? dark : light);
        return Image.createRGBImage(rgb, w, h, false);
    }
}
