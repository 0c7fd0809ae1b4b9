/**
 * Shows a scanned vCard as a contact form and imports it into the device's contact list. populate
 * runs parseVcard on uri to fill name and phone, builds the form and hands its commands to the
 * midlet, and activate starts a ContactThread with this screen. importVcard parses the text with
 * the PIM API, commits each Contact item to the contact list and shows any failure through
 * showError.
 */
public class ContactScreen
    extends ActionScreen
{
    private String name;
    private String phone;
    


    public ContactScreen(QrMidlet midlet, String content, String symbology)
    {
        super(midlet, content, symbology);
    }


    public void populate()
    {
        // parse content
        splash.setTitleKey(splash.vcardType);
        splash.show(midlet);
        // name and phone are set here, before the form below appends them.
        parseVcard(uri);

        // view
        form.deleteAll();
        form.setTitle(Strings.get("STR_TITLE_CONTACT_INFO") + " ?\n");
        form.append(loadImageItem(splash.vcardType));
        form.append("\n" + name + "\n");
        form.append(phone + "\n");
        form.append("__[" + Strings.get("Vcard") + "]__\n");
        form.append(uri);

        // commands
        form.addCommand(midlet.saveCommand);
        form.addCommand(midlet.backCommand);
        form.addCommand(midlet.exitCommand);
        form.addCommand(midlet.addContactCommand);
        form.setCommandListener(midlet);
        
        // show'm
        showForm();
        return;
    }



    public void activate()
    {
        ContactThread ct = new ContactThread(this);
        ct.start();
    }
    
    
    protected void parseVcard(String vcard)
    {
        // seek Name
        int start = vcard.indexOf("\n");
        // Cutting at the first line break keeps that break, so the \nN: search can match from the
        // second line on and the first line is never taken as a name.
        String line = vcard.substring(start);
        // With no N: line the name is empty; a last line ends at the end of the text.
        start = line.indexOf("\nN:");
        // For "BEGIN:VCARD\nN:Doe;John\nTEL:123\nEND:VCARD" this leaves "Doe;John" and the split
        // below makes name "Doe John"; only the first semicolon splits, so "Doe;John;;" gives "Doe
        // John;;".
        line = start == -1 ? "" : line.substring(start + 3);
        int end = line.indexOf("\n");
        line = end == -1 ? line : line.substring(0, end);

        // adjust first/last name
        start = line.indexOf(";");
        if (start == -1) {
            name = line;
        }
        else {
            String first = line.substring(0, start);
            String last = line.substring(start + 1);
            name = first + " " + last;
        }
        
        // seek phone
        line = vcard.substring(vcard.indexOf("\n"));
        // The CELL: fallback has no leading line break, so it also matches inside a line such as
        // TEL;CELL:123; both markers are five characters, so start + 5 lands just after either,
        // giving 123.
        start = line.indexOf("\nTEL:");
        if (start == -1) {
            start = line.indexOf("CELL:");
        }
        // With no phone line the phone is empty.
        line = start == -1 ? "" : line.substring(start + 5);
        end = line.indexOf("\n");
        phone = end == -1 ? line : line.substring(0, end);
    }


    /**
     * Returns false when the import failed; the error has then been shown.
     */
    protected final boolean importVcard(String vcard)
    {
        javax.microedition.pim.PIMList contactList = null;
        Exception exception = null;
        
        try
        {
            javax.microedition.pim.PIM pimInstance =
                javax.microedition.pim.PIM.getInstance();

            /*
             * Retrieve each item from the stream and check
             * its type.
             */
            byte [] vcardBytes = vcard.getBytes();
            java.io.ByteArrayInputStream vcardStream =
                new java.io.ByteArrayInputStream(vcardBytes);

            java.util.Vector pimItems = null;
            // fromSerialFormat reads the items in the stream as UTF-8, and each is copied into
            // pimItems for the loop below.
            javax.microedition.pim.PIMItem[] pimData =
                pimInstance.fromSerialFormat(vcardStream, "UTF-8");
            
            if (pimData != null)
            {
                pimItems = new java.util.Vector(pimData.length);
                // Load the data into a vector to facilitate the enum
                // procedure called later
                for (int i = 0; i < pimData.length; i++)
                {
                    pimItems.addElement(pimData[i]);
                }
            }

            // skip a trailing line break
            if (vcardStream.available() >= 2)
            {
                vcardStream.skip(2);
            }

            try
            {
                vcardStream.close();
            }
            catch (java.io.IOException ioe)
            {
                // ignored
            }

            if (!pimItems.isEmpty())
            {
                final java.util.Enumeration e = pimItems.elements();
                while (e.hasMoreElements())
                {
                    javax.microedition.pim.PIMItem item =
                        (javax.microedition.pim.PIMItem)e.nextElement();

                    // Items that are not Contacts are passed over without error.
                    if (item instanceof javax.microedition.pim.Contact)
                    {
                        // The contact list is opened once, read-write, on the first Contact; if
                        // opening fails the exception is kept and the loop stops.
                        if (contactList == null)
                        {
                            try
                            {
                                contactList =
                                    pimInstance.openPIMList(
                                        javax.microedition.pim.PIM.CONTACT_LIST,
                                        javax.microedition.pim.PIM.READ_WRITE);
                            }
                            catch (javax.microedition.pim.PIMException e2)
                            {
                                exception = e2;
                                break;
                            }
                        }

                        if (contactList == null)
                        {
                            break;
                        }
                        else
                        {
                            // import and commit
                            javax.microedition.pim.Contact contact =
                                ((javax.microedition.pim.ContactList)contactList)
                                    .importContact(
                                        (javax.microedition.pim.Contact)item);
                            try
                            {
                                // A PIMException on commit is kept but the loop goes on, so a
                                // later success does not clear it, while a SecurityException stops
                                // the loop.
                                contact.commit();
                            }
                            catch (javax.microedition.pim.PIMException e2)
                            {
                                exception = e2;
                            }
                            catch (java.lang.SecurityException se)
                            {
                                // PIM list opened in read-only mode
                                exception = se;
                                System.out.println("PIM opened in read-olny mode");
                                break;
                            }
                        } // contactList != null
                    } // item instanceof Contact
                } // while hasMoreElements
            } // !pimItems.isEmpty()
        }
        catch (javax.microedition.pim.PIMException e)
        {
            // A PIMException or UnsupportedEncodingException not caught inside, such as from
            // fromSerialFormat, shows the error and returns false at once.
            showError(Strings.get("STR_ERROR_CAN_NOT_ADD_CONTACT"));
            return false;
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            showError(Strings.get("STR_ERROR_CAN_NOT_ADD_CONTACT"));
            return false;
        }
        
        // finally
        if (contactList != null)
        {
            try
            {
                // The list is closed after the loop whether or not an item failed, and a failed
                // close also counts as an error.
                contactList.close();
            }
            catch (javax.microedition.pim.PIMException e3)
            {
                exception = e3;
            }
        }
        
        // Any error kept above ends here as one message followed by the exception text.
        if (exception != null) {
            showError(Strings.get("STR_ERROR_CAN_NOT_ADD_CONTACT")
                      + "\n" + exception.toString());
        }
        // true only when opening, every commit and the close raised nothing.
        return exception == null;
    }


} // end of class ContactScreen
