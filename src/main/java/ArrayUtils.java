/**
 * Overwrites every slot of the array with null, walking from index zero up to its length.
 */
public final class ArrayUtils {
  public static void clear(Object[] array, Object replacement) {
    int cursor = 0;

    for (int length = array.length; cursor < length; ++cursor) {
      array[cursor] = null;
    }
  }
}
