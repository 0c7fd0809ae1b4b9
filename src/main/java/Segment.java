/**
 * A mutable line segment whose setters change endpoint coordinates in place. project returns the
 * foot of the perpendicular from a point onto the infinite line through start and end, so
 * distanceTo measures distance to that line, not the segment; when start equals end the result is
 * NaN. snapTo lengthens the segment to cover each projected endpoint of another segment lying
 * beyond it. For example, start (0,0), end (10,0) and an endpoint (15,3) project to (15,0), 15
 * from start and past length 10, so end becomes (15,0).
 */
public final class Segment {
    public PointDouble start;
    public PointDouble end;

    public Segment(double startX, double startY, double endX, double endY) {
        start = new PointDouble(startX, startY);
        end = new PointDouble(endX, endY);
    }

    public final void setStartX(double x) {
        start.x = x;
    }

    public final void setStartY(double y) {
        start.y = y;
    }

    public final void setEndX(double x) {
        end.x = x;
    }

    public final void setEndY(double y) {
        end.y = y;
    }

    // Perpendicular projection of the point onto the line through start and end
    public final PointDouble project(PointDouble point) {
        double dx;
        double dy;
        double totalDistSq;
        double xx = (dx = (start.x - end.x)) * dx;
        double yy = (dy = (start.y - end.y)) * dy;
        return new PointDouble(
            (yy * start.x + xx * point.x + dx * dy * (point.y - start.y)) / (totalDistSq = xx + yy),
            (xx * start.y + yy * point.y + dx * dy * (point.x - start.x)) / totalDistSq
        );
    }

    public final double distanceTo(PointDouble point) {
        return project(point).distanceTo(point);
    }

    public final void snapTo(Segment other) {
        snapEndpoint(other.start);
        snapEndpoint(other.end);
    }

    // Extends this segment so that it covers the projection of p
    private void snapEndpoint(PointDouble p) {
        PointDouble projected;
        double distFromStart = (projected = project(p)).distanceTo(start);
        double distFromEnd = projected.distanceTo(end);
        double length = start.distanceTo(end);

        if (distFromStart > length && distFromStart > distFromEnd) {
            end.x = projected.x;
            end.y = projected.y;
        } else if (distFromEnd > length && distFromEnd > distFromStart) {
            start.x = projected.x;
            start.y = projected.y;
        }
    }
}
