/*
 * Host stand-in (contacts, JSR-75 PIM): only the members the MIDlet calls; see PIM.
 */
package javax.microedition.pim;

public interface PIMItem {
    void commit() throws PIMException;
}
