/*
 * Host stand-in (contacts, JSR-75 PIM): MicroEmulator has no PIM; see PIM.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException() {
    }

    public PIMException(String detail) {
        super(detail);
    }
}
