/**
 * Mutable 2D point with public double coordinates; both distance methods give the Euclidean
 * distance, e.g. (0,0) to (3,4) is 5.
 */
public final class PointDouble {
    public PointDouble(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public final double distanceTo(PointDouble point) {
        double dx = this.x - point.x;
        double dy = this.y - point.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Same distance as distanceTo, taken from raw coordinates.
     */
    public final double distanceToCoords(double x, double y) {
        double dx = x - this.x;
        double dy = y - this.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public double x, y;
    

    public final String toString() {
        return "PointDouble  x = " + x + "  y = " + y;
    }
}
