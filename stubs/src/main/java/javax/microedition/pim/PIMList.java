/*
 * Host stand-in (contacts, JSR-75 PIM): only the members the MIDlet calls; see PIM.
 */
package javax.microedition.pim;

public interface PIMList {
    void close() throws PIMException;
}
