/*
 * Drives QrMidlet through its screens as a user would. camera() starts the midlet and waits for
 * the camera screen, TestHost.press picks a command by its label, and next() waits for the screen
 * that follows. Each test checks what the command left behind: bookmark list rows, the request or
 * SMS line written, stored settings, form text, the host's open players, or that the midlet
 * exited. The m field links the helpers, so camera() has to run before bookmarks() or next().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Bookmarks and the camera screen's menu, driven through the commands a user picks. */
public class MenuJobsTest {
    private QrMidlet m;

    /** The camera screen, once a start's splash is over. */
    private Displayable camera() throws Exception {
        // bookmarks() writes through m.settings before its own camera() call, so it relies on the
        // m set by the test's earlier camera() call.
        m = TestHost.midlet();
        TestHost.await(m, VideoCanvas.class);
        m.showCamera();
        // Waits twice: the first VideoCanvas marks the end of the splash, and the second is the
        // screen that showCamera brings up.
        return TestHost.await(m, VideoCanvas.class);
    }

    /** Waits for a screen of this class other than the one shown before. */
    private Displayable next(Class<?> screen, Displayable before) throws Exception {
        Display display = Display.getDisplay(m);
        // Polls every 50 ms for at most 100 rounds, about 5 s, until the current screen is a new
        // instance of the class. The same screen object as before keeps it waiting, and the
        // assertion below fails on timeout.
        for (int i = 0; i < 100 && (display.getCurrent() == before || !screen.isInstance(display.getCurrent())); i++)
            Thread.sleep(50);
        assertTrue(screen.isInstance(display.getCurrent()) && display.getCurrent() != before);
        return display.getCurrent();
    }

    private static String text(Displayable d) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ((Form) d).size(); i++) {
            Item it = ((Form) d).get(i);
            // Items that are not StringItems add only their label and a space; the tests match
            // this text with contains.
            sb.append(it.getLabel()).append(' ').append(it instanceof StringItem ? ((StringItem) it).getText() : "");
        }
        return sb.toString();
    }

    private Displayable bookmarks(String... names) throws Exception {
        BookmarkStoreTest.clear();
        for (String n : names)
            m.settings.addEntry(n, "http://example.com/" + n, "QR Code");
        Displayable cam = camera();
        TestHost.press(cam, "Bookmarks");
        return next(List.class, cam);
    }

    @Test
    public void saveResultAsBookmark() throws Exception {
        camera();
        // Clears after camera() so that the saved bookmark lands at index 0 of an otherwise empty
        // store.
        BookmarkStoreTest.clear();
        m.showResult("Hello bookmark", "", "QR Code");
        Displayable result = TestHost.await(m, Form.class);
        TestHost.press(result, "Add bookmark");
        TextBox box = (TextBox) next(TextBox.class, result);
        box.setString("Mine");
        TestHost.press(box, "OK");
        List list = (List) next(List.class, box);
        assertEquals("Mine", list.getString(0));
        assertEquals("Hello bookmark", m.settings.getItems()[0]);
    }

    @Test
    public void openBookmark() throws Exception {
        camera();
        List list = (List) bookmarks("a", "b");
        list.setSelectedIndex(1, true);
        TestHost.press(list, null);
        assertTrue(text(next(Form.class, list)).contains("http://example.com/" + list.getString(1)));
    }

    @Test
    public void renameBookmark() throws Exception {
        camera();
        List list = (List) bookmarks("a", "b");
        list.setSelectedIndex(0, true);
        TestHost.press(list, "Edit");
        TextBox box = (TextBox) next(TextBox.class, list);
        box.setString("renamed");
        TestHost.press(box, "OK");
        assertEquals("renamed", ((List) next(List.class, box)).getString(0));
    }

    @Test
    public void deleteAndClearHistory() throws Exception {
        camera();
        List list = (List) bookmarks("a", "b");
        // Delete on a list of two leaves one row. Clear history leaves the placeholder, and
        // choosing it returns to the camera screen with the media controller active.
        TestHost.press(list, "Delete");
        list = (List) next(List.class, list);
        assertEquals(1, list.size());
        TestHost.press(list, "Clear history");
        list = (List) next(List.class, list);
        assertEquals("<..>", list.getString(0));
        TestHost.press(list, null);
        next(VideoCanvas.class, list);
        assertTrue(m.mediaController.isActive()); // the camera runs again
    }

    @Test
    public void enterShortCode() throws Exception {
        Displayable cam = camera();
        TestHost.press(cam, "Enter short code");
        Form form = (Form) next(Form.class, cam);
        ((TextField) form.get(0)).setString("2021234");
        // Clearing first makes awaitRequest return the request sent by this press.
        TestHost.clearRequests();
        TestHost.press(form, "Short code");
        assertTrue(TestHost.awaitRequest().endsWith("&code=2021234"));
        assertTrue(TestHost.exited());
    }

    @Test
    public void inviteFriend() throws Exception {
        File outbox = new File("target/invite-outbox.txt");
        // The outbox is deleted and its path set before camera() starts the midlet, so the first
        // line read is this message: the sms URL, a tab and the text.
        outbox.delete();
        System.setProperty("sms.outbox", outbox.getPath());
        Displayable cam = camera();
        TestHost.press(cam, "Invite friend");
        Form form = (Form) next(Form.class, cam);
        ((TextField) form.get(0)).setString("5551234");
        ((TextField) form.get(1)).setString("Try this scanner");
        TestHost.press(form, "Send");
        assertEquals("sms://5551234\tTry this scanner", Files.readAllLines(outbox.toPath()).get(0));
        next(VideoCanvas.class, form);
    }

    @Test
    public void checkForUpdates() throws Exception {
        Displayable cam = camera();
        TestHost.press(cam, "Check for updates");
        Displayable form = next(Form.class, cam);
        TestHost.press(form, "Back");
        cam = next(VideoCanvas.class, form);
        // Back returns to the camera. On the second visit, Exit both sends the update request and
        // ends the midlet.
        TestHost.press(cam, "Check for updates");
        form = next(Form.class, cam);
        TestHost.clearRequests();
        TestHost.press(form, "Exit");
        assertTrue(TestHost.awaitRequest().startsWith("http://updates.example/update?"));
        assertTrue(TestHost.exited());
    }

    /** Opens the settings entry at this index. */
    private Displayable setting(int index) throws Exception {
        Displayable cam = camera();
        TestHost.press(cam, "Settings");
        List menu = (List) next(List.class, cam);
        // Index 0 opens the decoding options, 1 system info and 2 Java info, as the tests below
        // use them.
        menu.setSelectedIndex(index, true);
        TestHost.press(menu, null);
        return next(Form.class, menu);
    }

    @Test
    public void decodingOptionCloseUp() throws Exception {
        Form form = (Form) setting(0);
        // The decoding choice is stored in RMS, which every test shares, so finally puts the old
        // value back.
        String before = m.settings.decodingSetting;
        try {
            for (int i = 0; i < form.size(); i++)
                if (form.get(i) instanceof ChoiceGroup)
                    ((ChoiceGroup) form.get(i)).setSelectedIndex(0, true);
            TestHost.press(form, "Save");
            next(VideoCanvas.class, form);
            assertTrue(new SettingsStore().hasDecodingOption("Close Up")); // read back from RMS
            assertTrue(m.settings.hasDecodingOption(m.settings.closeUpLabel));
        } finally {
            m.settings.setDecoding(before);
        }
    }

    @Test
    public void systemInfo() throws Exception {
        String id = DeviceInfo.getSimId();
        Displayable form = setting(1);
        // The id must appear in groups of two; for example, an id starting 123456 must appear as
        // "12 34 56".
        assertTrue(text(form).contains(id.substring(0, 2) + " " + id.substring(2, 4) + " " + id.substring(4, 6)));
        TestHost.press(form, "Back");
        next(VideoCanvas.class, form);
    }

    @Test
    public void javaInfo() throws Exception {
        camera();
        // Reads the static players list by reflection before and after the Java info screen, so
        // the two sizes can be compared.
        Field players = org.microemu.MIDletBridge.class.getDeclaredField("players"); // the host's open players
        players.setAccessible(true);
        int open = ((java.util.List<?>) players.get(null)).size();
        Displayable form = setting(2);
        String t = text(form);
        assertTrue(t, t.contains("Configuration: " + System.getProperty("microedition.configuration")));
        assertTrue(t, t.contains("capture://video is supported."));
        assertEquals(open, ((java.util.List<?>) players.get(null)).size()); // the probed cameras are closed
        TestHost.press(form, "Back");
        next(VideoCanvas.class, form);
        assertTrue(m.mediaController.isActive()); // the preview still runs
    }

    @Test
    public void aboutAndHelp() throws Exception {
        Displayable cam = camera();
        TestHost.press(cam, "About");
        Displayable form = next(Form.class, cam);
        assertTrue(text(form).contains(Strings.get("STR_DLG_ABOUT2_" + m.productname)));
        TestHost.press(form, "Back");
        cam = next(VideoCanvas.class, form);
        TestHost.press(cam, "Help");
        form = next(Form.class, cam);
        assertTrue(text(form).contains(Strings.get("STR_DLG_1ST_HELP")));
        TestHost.press(form, "Back");
        next(VideoCanvas.class, form);
    }

    @Test
    public void backWithoutCameraReturnsToTheMenuScreen() throws Exception {
        camera();
        String image = System.getProperty("camera.image");
        // Without camera.image, showCamera is expected to show MenuCanvas; finally restores the
        // property for later tests.
        System.clearProperty("camera.image");
        try {
            m.closeCamera();
            m.showCamera();
            Displayable menu = TestHost.await(m, MenuCanvas.class);
            TestHost.press(menu, "Help");
            Displayable help = next(Form.class, menu);
            TestHost.press(help, "Back");
            next(MenuCanvas.class, help);
        } finally {
            System.setProperty("camera.image", image);
        }
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        // Exit on the camera screen must end the midlet through the host.
        TestHost.press(camera(), "Exit");
        assertTrue(TestHost.exited());
    }
}
