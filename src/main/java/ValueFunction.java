/**
 * Maps the pixel at x, y to an int.
 */
public interface ValueFunction {
    int apply(int x, int y);
}
