/*
 * Adapts an Enumeration to hasNext and next calls, forwarding each directly, so exhaustion behaves
 * as the enumeration does.
 */
import java.util.Enumeration;

public final class EnumerationIterator {
    private Enumeration enumeration;

    public EnumerationIterator(Enumeration e) {
        enumeration = e;
    }

    public final boolean hasNext() {
        return enumeration.hasMoreElements();
    }

    public final Object next() {
        return enumeration.nextElement();
    }
}
