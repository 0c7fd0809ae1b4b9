/*
 * Typical Rectangle
 */
public final class Rectangle {
    public int x, y;
    public int width, height;

    public Rectangle(int x1, int y1, int width1, int height1) {
        this.x = x1;
        this.y = y1;
        this.width = width1;
        this.height = height1;
    }

    /**
     * Half-open bounds: x 10 with width 5 contains 10 to 14 but not 15; a zero or negative width
     * or height contains nothing.
     */
    public final boolean contains(int x1, int y1) {
        if (x1 >= x && x1 - x < width && y1 >= y && y1 - y < height) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean intersects(Rectangle b) {
        // Strict comparisons, so rectangles that only share an edge do not intersect: one at x 0
        // with width 10 and one at x 10 do not.
        if (b.x + b.width > x && b.y + b.height > y && b.x < x + width && b.y < y + height) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * Compares two rectangles
     */
    public final boolean sameBounds(Rectangle b) {
        // True only when position and size all match.
        if (b.x == x && b.y == y && b.height == height && b.width == width) {
            return true;
        } else {
            return false;
        }
    }

    public final String toString() {
        return "Rectangle x=" + x + " y=" + y + " width=" + width + " height=" + height;
    }
}
