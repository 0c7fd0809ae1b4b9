/**
 * A grid point of a QR Code: its module coordinates and, once located, its pixel coordinates.
 */
public final class LocatedPoint {
    public Point2 point;
    /**
     * Null until the point has been located.
     */
    public PointDouble coordinate;

    public LocatedPoint(Point2 point) {
        this.point = point;
    }
}
