/*
 * Host stand-in (contacts, JSR-75 PIM): a contact; see PIM.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
}
