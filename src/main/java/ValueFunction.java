/**
 * Maps a value and threshold to an int.
 */
public interface ValueFunction {
    int apply(int x, int threshold);
}
