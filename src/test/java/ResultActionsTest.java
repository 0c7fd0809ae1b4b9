/*
 * Drives the running MIDlet's result screen the way a user does. show hands a decoded text to
 * showResult and waits for that screen's form to become current; fire presses a command through
 * TestHost.press. The platform request URL that TestHost captures, or a file the MIDlet wrote, is
 * then checked. The current screen object is reached by reflection through the midlet's
 * resultScreen, its manager and that manager's current field, so tests can also check which screen
 * class a text produces. A command may exit the MIDlet; the next show starts it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** A decoded text on the result screen, then the screen's command, as the user does. */
public class ResultActionsTest {
    /**
     * Reassigned on every show, so await and screen use the MIDlet that is running at that moment.
     */
    private QrMidlet midlet;

    /** The decoded text on the result screen; returns that screen once it is current. */
    private Displayable show(String text) throws Exception {
        // exited is read before midlet(), because midlet() starts the MIDlet again; only after
        // such a restart is the logo splash waited out.
        boolean restarted = TestHost.exited();
        midlet = TestHost.midlet();
        if (restarted) TestHost.await(midlet, VideoCanvas.class); // the logo splash is over
        // Earlier requests are dropped so that awaitRequest returns the one caused by this test's
        // command.
        TestHost.clearRequests();
        midlet.showResult(text, "", "QR_CODE");
        return await(screen().getForm());
    }

    private ActionScreen screen() throws Exception {
        // getDeclaredField looks only at the object's own class, so each of the three fields must
        // be declared on the exact runtime class reached at that step.
        return (ActionScreen) field(field(midlet, "resultScreen"), "manager", "current");
    }

    private static Object field(Object o, String... names) throws Exception {
        for (String name : names) {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            // o is replaced at each step, so the next name is looked up on the value just read.
            o = f.get(o);
        }
        return o;
    }

    private Displayable await(Displayable d) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about 5 s, because lcdui makes a screen current later;
        // the comparison is by identity, and the assertion fails if d never became current.
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != d; i++)
            Thread.sleep(50);
        assertTrue(Display.getDisplay(midlet).getCurrent() == d);
        return d;
    }

    /** Fires the command with this label (null: an implicit List's select) at the screen's listener. */
    private Displayable fire(Displayable d, String label) throws Exception {
        TestHost.press(d, label);
        // The listener gets a fixed 200 ms; null is returned when the command has exited the
        // MIDlet.
        Thread.sleep(200);
        return TestHost.exited() ? null : Display.getDisplay(midlet).getCurrent();
    }

    private String open(String text, String label) throws Exception {
        fire(show(text), label);
        // The result is null when no request comes within about 5 s, and the calling assertion
        // then fails.
        return TestHost.awaitRequest();
    }

    @Test
    public void urlOpensTheRedirectThenExits() throws Exception {
        // matches needs the whole URL to fit: the escaped '?' must be literal, '.*' allows other
        // parameters, and url must be the last one.
        assertTrue(open("urlto:example.com/a", "Open").matches("http://decode.scanner.example/\\?.*&url=example.com/a"));
        // Up to 2 s is allowed for the MIDlet to exit after handing the link over.
        for (int i = 0; i < 40 && !TestHost.exited(); i++) Thread.sleep(50);
        assertTrue(TestHost.exited());
    }

    @Test
    public void shortCodeOpensTheDecodeUrl() throws Exception {
        assertTrue(open("2021234", "Open").matches("http://decode.qrservice.example/\\?.*&code=2021234"));
    }

    @Test
    public void bookmarkOpensItsUrl() throws Exception {
        assertTrue(open("MEBKM:TITLE:Ex;URL:http://example.com/b;;", "Open").endsWith("&url=http://example.com/b"));
    }

    /** '&', '#', '?' and spaces in the scanned text stay inside the one query parameter. */
    @Test
    public void queryValuesAreEncoded() throws Exception {
        // Worked example: x=1&y=2#f becomes x%3D1%26y%3D2%23f, while ':', '/' and the first '?'
        // stay literal.
        assertTrue(open("http://example.com/a?x=1&y=2#f", "Open").endsWith("&url=http://example.com/a?x%3D1%26y%3D2%23f"));
        // The space becomes %20, so the whole text stays one code value.
        assertTrue(open("1500 A&B#1", "Open").endsWith("&code=1500%20A%26B%231"));
        assertTrue(open("MEBKM:TITLE:Ex;URL:http://example.com/b?x=1&y=2;;", "Open").endsWith("&url=http://example.com/b?x%3D1%26y%3D2"));
    }

    @Test
    public void dialAsksThenCallsWithTheCountryPrefix() throws Exception {
        // Before the Call command the form's title asks for confirmation.
        assertEquals("Call?", show("tel:0102030405").getTitle());
        // The leading 0 gives way to +33, so 0102030405 becomes +33102030405.
        assertEquals("tel:+33102030405", open("tel:0102030405", "Call"));
    }

    @Test
    public void smsCodeIsHandedToThePlatform() throws Exception {
        assertEquals("smsto:0612345678:hi there", open("smsto:0612345678:hi there", "Send"));
    }

    @Test
    public void smtpBodyIsCutAt160() throws Exception {
        // new char[170] holds 170 '\0' characters, and replace turns them into 170 'b'; only the
        // first 160 reach the body.
        String body = new String(new char[170]).replace('\0', 'b');
        assertEquals("mailto:a@b.com?subject=Hi&body=" + body.substring(0, 160),
                open("SMTP:a@b.com:Hi:" + body, "Send"));
    }

    @Test
    public void smsScreenSendsItsFields() throws Exception {
        // With no ':' after the number the message is empty, yet the separating ':' still ends the
        // URL.
        assertEquals("smsto:0612345678:", open("smsto:0612345678", "Send"));
        String text = new String(new char[170]).replace('\0', 'm');
        Form form = (Form) show("smsto:0612345678:" + text);
        // Item 1 holds the number and item 2 the message; the 170-character message is kept whole
        // here.
        assertEquals(text, ((TextField) form.get(2)).getString());
        ((TextField) form.get(1)).setString("0698765432");
        ((TextField) form.get(2)).setString("edited");
        fire(form, "Send");
        // The edited fields, not the scanned text, make up the request.
        assertEquals("smsto:0698765432:edited", TestHost.awaitRequest());
    }

    /** Every email form reaches the mail request whole; '&' and '#' stay in their value. */
    @Test
    public void emailCodesReachTheMailRequest() throws Exception {
        assertEquals("mailto:first.last@example.com?subject=&body=", open("mailto:first.last@example.com", "Send"));
        assertEquals("mailto:a@b.com?subject=&body=", open("smtp:a@b.com", "Send"));
        assertEquals("mailto:a@b.com?subject=Hi&body=", open("SMTP:a@b.com:Hi", "Send"));
        // Inside the body, spaces, '&' and '#' become %20, %26 and %23, so mailto's own '?' and
        // '&' keep their meaning.
        assertEquals("mailto:a@b.com?subject=Hi&body=Tom%20%26%20Ann%20%231", open("MATMSG:TO:a@b.com;SUB:Hi;BODY:Tom & Ann #1", "Send"));
        String text = new String(new char[170]).replace('\0', 's');
        // A 170-character subject and body both pass whole, unlike the SMTP body cut at 160.
        assertEquals("mailto:a@b.com?subject=" + text + "&body=" + text,
                open("MATMSG:TO:a@b.com;SUB:" + text + ";BODY:" + text + ";;", "Send"));
    }

    @Test
    public void editedEmailFieldsAreSent() throws Exception {
        Form form = (Form) show("MATMSG:TO:a@b.com;SUB:Hi;BODY:Yo;;");
        ((TextField) form.get(1)).setString("c@d.org");
        ((TextField) form.get(2)).setString("Re");
        ((TextField) form.get(3)).setString("Ok");
        fire(form, "Send");
        assertEquals("mailto:c@d.org?subject=Re&body=Ok", TestHost.awaitRequest());
    }

    private String addContact(String text) throws Exception {
        File contacts = new File("target/test-contacts.vcf");
        // The file is deleted first so that the read below sees only what this add wrote, at the
        // path given in the property.
        contacts.delete();
        System.setProperty("pim.contacts", contacts.getPath());
        Displayable d = fire(show(text), "Add contact");
        // The title of the same form changes once the add finishes; it is polled for about 5 s.
        for (int i = 0; i < 100 && !"Contact added".equals(d.getTitle()); i++) Thread.sleep(50);
        assertEquals("Contact added", d.getTitle());
        return new String(Files.readAllBytes(contacts.toPath()), "UTF-8");
    }

    @Test
    public void vcardIsAdded() throws Exception {
        assertTrue(addContact("BEGIN:VCARD\nVERSION:2.1\nN:Doe;Ann\nTEL:0612\nEND:VCARD").contains("TEL:0612"));
    }

    @Test
    public void vcardWithoutPhoneShowsNone() throws Exception {
        Form form = (Form) show("BEGIN:VCARD\nVERSION:2.1\nN:Doe;Ann\nEMAIL:a@b.com\nEND:VCARD");
        // With no TEL line, the phone item holds just a newline.
        assertEquals("\n", ((StringItem) form.get(2)).getText());
    }

    /** A vCard cut before END:VCARD cannot be imported: the error, then the camera; the import stops there. */
    @Test
    public void failedImportStopsAtTheError() throws Exception {
        Throwable[] thrown = new Throwable[1];
        // An exception on another thread would not reach JUnit, so the handler keeps it for the
        // check below, and finally removes the handler again.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        try {
            Displayable form = show("BEGIN:VCARD\nVERSION:2.1\nN:Doe;Ann\nTEL:0612\n");
            fire(form, "Add contact");
            // After the error the camera must come back; the 500 ms wait gives any late failure
            // time to show.
            assertTrue(TestHost.await(midlet, VideoCanvas.class) instanceof VideoCanvas);
            Thread.sleep(500);
            assertEquals(null, thrown[0]);
            assertTrue(!"Contact added".equals(form.getTitle()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void mecardIsAddedAsVcard() throws Exception {
        String card = addContact("MECARD:N:Doe,Ann;TEL:0612;EMAIL:a@b.com;NICKNAME:Annie;;");
        // \r?\n accepts either line ending. The MECARD's N becomes FN, its TEL becomes
        // TEL;PREF;CELL, and NICKNAME ends up as N; the card is the failure message.
        assertTrue(card, card.matches("(?s)BEGIN:VCARD\r?\nVERSION:2.1\r?\nFN:Doe,Ann\r?\nTEL;PREF;CELL:0612\r?\n"
                + "EMAIL;INTERNET:a@b.com\r?\nN:Annie\r?\nEND:VCARD\\s*"));
    }

    @Test
    public void otpCodeFromSixDigits() throws Exception {
        Form form = (Form) show("otp:KEY");
        TextField password = (TextField) form.get(2);
        password.setString("12345");
        fire(form, "Create code");
        // With five digits, item 4 shows the error and no code is made.
        assertEquals("The password must have 6 digits.", ((StringItem) form.get(4)).getText());
        password.setString("123456");
        fire(form, "Create code");
        // Expected code: HMAC-SHA1 keyed with the password over the password followed by the key
        // text, Base64-encoded, with each Base64 byte then written as two hex digits.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("123456".getBytes(), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : Base64.getEncoder().encode(mac.doFinal("123456KEY".getBytes())))
            hex.append(String.format("%02x", b));
        // The first 10 hex digits go in pairs, for example 1a2b3c4d5e as "1a - 2b - 3c - 4d - 5e";
        // the lookahead (?!$) keeps a separator off the last pair.
        assertEquals("\n" + hex.substring(0, 10).replaceAll("(..)(?!$)", "$1 - ") + "\n",
                ((StringItem) form.get(2)).getText());
    }

    @Test
    public void textGoesBySmsAndUrlByEmail() throws Exception {
        File outbox = new File("target/test-outbox.txt");
        outbox.delete();
        System.setProperty("sms.outbox", outbox.getPath());
        // Send on plain text opens a List; firing null gives its SELECT_COMMAND for the selected
        // entry, which leads to the SMS form.
        Form sms = (Form) fire(fire(show("hello world"), "Send"), null);
        ((TextField) sms.get(0)).setString("0612345678");
        fire(sms, "SMS");
        assertEquals("sms://0612345678\thello world\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));

        String text = new String(new char[300]).replace('\0', 't');
        Form shared = (Form) fire(fire(show(text), "Send"), null);
        // The 300-character text is kept whole in item 1 of the sharing form.
        assertEquals(text, ((TextField) shared.get(1)).getString());

        List menu = (List) fire(show("http://example.com"), "Other");
        // Entry 1 of the Other menu is selected, which opens the email form.
        menu.setSelectedIndex(1, true);
        Form email = (Form) fire(menu, null);
        ((TextField) email.get(0)).setString("a@b.com");
        fire(email, "Email");
        assertEquals("mailto:a@b.com?subject=&body=http://example.com", TestHost.awaitRequest());
    }

    /** Prefixes are matched in any case, only at the start; anything else is text. */
    @Test
    public void classifiesByPrefixInAnyCase() throws Exception {
        Object[][] cases = {{"HTTPS://A.EXAMPLE", UrlOpenScreen.class}, {"1500", UrlConfirmScreen.class},
            {"Tel:1", DialScreen.class}, {"MATMSG:TO:a@b.com;;", EmailComposer.class},
            {"begin:vcard\nN:A\nTEL:1\nEND:VCARD", ContactScreen.class}, {"see http://a", TextScreen.class}};
        for (Object[] c : cases) {
            show((String) c[0]);
            // The text is the failure message, so a failing case names itself.
            assertEquals((String) c[0], c[1], screen().getClass());
        }
    }
}
