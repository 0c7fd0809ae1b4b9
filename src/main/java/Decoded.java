/**
 * Pairs decoded text with an int array of points, both kept as given.
 */
public final class Decoded {
    public String text;
    public int[] points;

    public Decoded(String text, int[] points) {
        this.text = text;
        this.points = points;
    }
}
