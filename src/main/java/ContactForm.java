/*
 * Shows a scanned MECARD contact as an editable form and turns it into vCard 2.1 text. populate
 * reads the pending text from the inherited uri into the fields, then builds the title, ticker and
 * text fields and attaches the midlet's commands, with the midlet as listener. activate later
 * swaps uri for the generated vCard before the superclass runs, so populate must come first or
 * vcard is still null.
 */
import javax.microedition.lcdui.TextField;

public final class ContactForm extends ContactScreen {
    private String name;
    private String phone;
    private String altPhone;
    private String email;
    private String note;
    private String birthday;
    private String address;
    private String url;
    private String nickname;
    /**
     * Built by parseVcard; stays null until a MECARD-prefixed string has been parsed.
     */
    private String vcard;

    public ContactForm(QrMidlet midlet, String pendingVcard, String symbology) {
        super(midlet, pendingVcard, symbology);
    }

    public final void populate() {
        // Parsing happens before any field reads, since populate uses the strings parseVcard
        // sets.
        splash.setTitleKey(splash.mecardType);
        splash.show(midlet);
        parseVcard(uri);
        form.deleteAll();
        form.setTitle(Strings.get("STR_TITLE_CONTACT_INFO") + " ?");
        ticker.setString(Strings.get("STR_BANNER_CONTACT") + " : " + name + " ?");

        // Every field is built here with a 100-character limit, except the main phone at 20, but
        // only some are appended below.
        TextField nameField = new TextField(Strings.get("STR_DLG_NAME") + " :\n", name, 100, TextField.ANY);
        TextField phoneField = new TextField(Strings.get("STR_DLG_TEL") + " :\n", phone, 20, TextField.PHONENUMBER);
        TextField emailField = new TextField(Strings.get("STR_DLG_EMAIL") + " :\n", email, 100, TextField.EMAILADDR);
        TextField urlField = new TextField(Strings.get("STR_DLG_URL") + " :\n", url, 100, TextField.URL);
        TextField birthdayField = new TextField(Strings.get("STR_DLG_BIRTHDAY") + " :\n", birthday, 100, TextField.ANY);
        TextField altPhoneField = new TextField(Strings.get("STR_DLG_TEL2") + " :\n", altPhone, 100, TextField.PHONENUMBER);
        TextField noteField = new TextField(Strings.get("STR_DLG_OTHER") + " :\n", note, 100, TextField.ANY);
        TextField addressField = new TextField(Strings.get("STR_DLG_ADDRESS") + " :\n", address, 100, TextField.ANY);
        TextField nicknameField = new TextField(Strings.get("STR_DLG_NICKNAME") + " :\n", nickname, 100, TextField.ANY);

        // Image, name and phone always appear, even when empty; each later field is appended only
        // when parseVcard found a non-empty value.
        form.append(loadImageItem(splash.mecardType));
        form.append(nameField);
        form.append(phoneField);

        if (!email.equals("")) form.append(emailField);
        if (!url.equals("")) form.append(urlField);
        if (!birthday.equals("")) form.append(birthdayField);
        if (!altPhone.equals("")) form.append(altPhoneField);
        if (!note.equals("")) form.append(noteField);
        if (!address.equals("")) form.append(addressField);
        if (!nickname.equals("")) form.append(nicknameField);

        form.addCommand(midlet.saveCommand);
        form.addCommand(midlet.backCommand);
        form.addCommand(midlet.exitCommand);
        form.addCommand(midlet.addContactCommand);
        form.setCommandListener(midlet);
        showForm();
    }

    public final void activate() {
        // The raw MECARD in uri is replaced by the vCard built during populate before the
        // superclass takes over.
        uri = vcard;
        super.activate();
    }

    // Reads the MECARD fields and builds the matching vCard text
    protected final void parseVcard(String pendingVcard) {
        // Only these two exact-case prefixes are accepted; any other input leaves every field as
        // it was.
        if (pendingVcard.startsWith("MECARD:") || pendingVcard.startsWith("mecard:")) {
            // Each missing key becomes an empty string so the equals checks here and in populate
            // never meet null.
            name = MessageParser.firstValue("N:", pendingVcard);
            if (name == null) name = "";
            phone = MessageParser.firstValue("TEL:", pendingVcard);
            if (phone == null) phone = "";
            altPhone = MessageParser.firstValue("TEL-AV:", pendingVcard);
            if (altPhone == null) altPhone = "";
            email = MessageParser.firstValue("EMAIL:", pendingVcard);
            if (email == null) email = "";
            note = MessageParser.firstValue("NOTE:", pendingVcard);
            if (note == null) note = "";
            birthday = MessageParser.firstValue("BDAY:", pendingVcard);
            if (birthday == null) birthday = "";
            address = MessageParser.firstValue("ADR:", pendingVcard);
            if (address == null) address = "";
            url = MessageParser.firstValue("URL:", pendingVcard);
            if (url == null) url = "";
            nickname = MessageParser.firstValue("NICKNAME:", pendingVcard);
            if (nickname == null) nickname = "";

            // For example, name Ann and phone 555 with nothing else give BEGIN:VCARD, VERSION:2.1,
            // FN:Ann, TEL;PREF;CELL:555 and END:VCARD, one per line, with no newline after
            // END:VCARD.
            vcard = "BEGIN:VCARD\nVERSION:2.1\n";
            if (!name.equals("")) vcard = vcard + "FN:" + name + "\n";
            if (!phone.equals("")) vcard = vcard + "TEL;PREF;CELL:" + phone + "\n";
            if (!altPhone.equals("")) vcard = vcard + "TEL;VIDEO:" + altPhone + "\n";
            if (!email.equals("")) vcard = vcard + "EMAIL;INTERNET:" + email + "\n";
            if (!note.equals("")) vcard = vcard + "NOTE:" + note + "\n";
            if (!birthday.equals("")) vcard = vcard + "BDAY:" + birthday + "\n";
            if (!address.equals("")) vcard = vcard + "ADR;HOME;WORK:" + address + "\n";
            if (!url.equals("")) vcard = vcard + "URL:" + url + "\n";
            if (!nickname.equals("")) vcard = vcard + "N:" + nickname + "\n";
            vcard = vcard + "END:VCARD";
        }
    }
}
