/*
 * Host stand-in (contacts, JSR-75 PIM): MicroEmulator has no PIM. fromSerialFormat reads the
 * vCard lines it is given (BEGIN:VCARD to END:VCARD) into a contact; a contact imported into the
 * contact list is appended, as those vCard lines, to the contacts file named by the system
 * property "pim.contacts" when it is committed (and printed).
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Hands out one shared instance and offers a contact list as its sole list type; fromSerialFormat,
 * importContact and commit pass vCard lines along as text instead of parsed fields.
 */
public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int TODO_LIST = 3;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    static final String CONTACTS_PROPERTY = "pim.contacts";

    private static final PIM instance = new PIM();

    protected PIM() {
    }

    public static PIM getInstance() {
        return instance;
    }

    public PIMItem[] fromSerialFormat(InputStream is, String enc)
            throws PIMException, UnsupportedEncodingException {
        BufferedReader in = new BufferedReader(new InputStreamReader(is, enc == null ? "UTF-8" : enc));
        VCard card = null;
        try {
            for (String line; (line = in.readLine()) != null;) {
                if (card == null) {
                    if (line.trim().equalsIgnoreCase("BEGIN:VCARD")) {
                        card = new VCard(null);
                    }
                } else if (line.trim().equalsIgnoreCase("END:VCARD")) {
                    return new PIMItem[] { card };
                } else if (line.length() > 0) {
                    // Lines are kept verbatim, unlike JSR-75, which decodes each field into the
                    // item. Folded continuation lines stay separate here, and nothing after the
                    // first END:VCARD is read.
                    card.lines.addElement(line);
                }
            }
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        throw new PIMException(card == null ? "no BEGIN:VCARD" : "no END:VCARD");
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("no list of type " + pimListType);
        }
        if (mode != READ_ONLY && mode != WRITE_ONLY && mode != READ_WRITE) {
            throw new IllegalArgumentException("mode " + mode);
        }
        return new Contacts(mode);
    }

    static final class Contacts implements ContactList {
        final int mode;
        boolean closed;

        Contacts(int mode) {
            this.mode = mode;
        }

        public Contact importContact(Contact contact) {
            VCard card = new VCard(this);
            card.lines = ((VCard) contact).lines;
            return card;
        }

        public void close() throws PIMException {
            if (closed) {
                throw new PIMException("list already closed");
            }
            closed = true;
        }
    }

    static final class VCard implements Contact {
        final Contacts list;
        Vector lines = new Vector();

        VCard(Contacts list) {
            this.list = list;
        }

        public void commit() throws PIMException {
            if (list == null || list.closed) {
                throw new PIMException("contact is not in an open list");
            }
            if (list.mode == READ_ONLY) {
                throw new SecurityException("list opened read-only");
            }
            StringBuffer text = new StringBuffer("BEGIN:VCARD\n");
            for (int i = 0; i < lines.size(); i++) {
                text.append(lines.elementAt(i)).append('\n');
            }
            text.append("END:VCARD\n");
            System.out.print("Contact added:\n" + text);
            String file = System.getProperty(CONTACTS_PROPERTY);
            if (file != null) {
                try {
                    OutputStream out = new FileOutputStream(file, true);
                    try {
                        out.write(text.toString().getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    throw new PIMException("cannot write " + file + ": " + e.getMessage());
                }
            }
        }
    }
}
