/**
 * Integer point addressed by column and row.
 */
public final class Point2 {
    public int column;
    public int row;

    public Point2() {
    }

    public Point2(int column, int row) {
        this.column = column;
        this.row = row;
    }

    /**
     * Euclidean distance.
     */
    public final double distanceTo(Point2 point) {
        // The int difference is widened to double before squaring, so the squares cannot overflow
        // int.
        double dx = this.column - point.column;
        double dy = this.row - point.row;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
