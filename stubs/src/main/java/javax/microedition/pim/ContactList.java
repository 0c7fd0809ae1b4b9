/*
 * Host stand-in (contacts, JSR-75 PIM): only the members the MIDlet calls; see PIM.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact importContact(Contact contact);
}
