/*
 * String lookups over a Hashtable; the second constructor uses the given table itself, so later
 * changes to it show here, and a non-String value fails the cast.
 */
import java.util.Hashtable;

public final class PropertyMap {
    private Hashtable map;

    public PropertyMap() {
        map = new Hashtable();
    }

    public PropertyMap(Hashtable initialMap) {
        map = initialMap;
    }

    public final String getOrDefault(String key, String defaultValue) {
        String value;
        if ((value = (String) map.get(key)) == null) return defaultValue;
        return value;
    }

    public final String get(String key) {
        return (String) map.get(key);
    }
}
