// Simple POJO for integer points
public final class Point {
    /**
     * Fields are public and mutable, and y is declared before x while the constructor takes x
     * first.
     */
    public int y;
    public int x;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
