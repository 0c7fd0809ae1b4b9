/*
 * Wrapper that forwards each call to one Hashtable, so Hashtable's rules apply: a null key or
 * value throws NullPointerException, calls are synchronized, and put returns the replaced value or
 * null.
 */
import java.util.Hashtable;

public final class ObjectMap
{
   private Hashtable table = new Hashtable();

   public final void clear()
   {
      table.clear();
   }

   public final boolean contains(Object key)
   {
      return table.containsKey(key);
   }

   public final Object get(Object key)
   {
      return table.get(key);
   }

   public final boolean isEmpty()
   {
      return table.isEmpty();
   }

   public final EnumerationIterator keys()
   {
      return new EnumerationIterator(table.keys());
   }

   public final Object put(Object key, Object value)
   {
      return table.put(key, value);
   }

   public final Object remove(Object key)
   {
      return table.remove(key);
   }

   public final int size()
   {
      return table.size();
   }
}
