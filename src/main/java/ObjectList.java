/*
 * Wraps a java.util.Vector, so the list keeps insertion order and allows duplicates. get and
 * removeAt throw ArrayIndexOutOfBoundsException on a bad index.
 */
import java.util.Vector;

/**
 * Growable list of objects over a Vector. Also used as a lock by its callers.
 */
public class ObjectList {
    private Vector items = new Vector();

    public void add(Object o) {
        items.addElement(o);
    }

    public void addAll(ObjectList list) {
        for (int i = 0; i < list.size(); i++) {
            items.addElement(list.get(i));
        }
    }

    public Object get(int index) {
        return items.elementAt(index);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.removeAllElements();
    }

    public boolean contains(Object o) {
        return items.contains(o);
    }

    /**
     * Removes only the first element equal to o, and does nothing when o is absent.
     */
    public void remove(Object o) {
        items.removeElement(o);
    }

    public Object removeAt(int index) {
        Object o = items.elementAt(index);
        items.removeElementAt(index);
        return o;
    }

    /**
     * The enumeration walks the live Vector, not a copy.
     */
    public EnumerationIterator iterator() {
        return new EnumerationIterator(items.elements());
    }
}
