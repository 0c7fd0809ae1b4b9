/**
 * A polygon holding its own copies of the first vertexCount coordinates of each input array.
 * getBounds finds the min and max over all vertices once and caches the Rectangle, so later writes
 * to the public xs, ys or count leave it unchanged. contains rejects fewer than three vertices or
 * a point outside those bounds, then applies the even-odd rule: it walks each edge starting from
 * the last vertex, skips horizontal edges, and counts edges that a ray from the point toward
 * larger x crosses, using half-open y ranges. For a 10-unit square at the origin, point (5,5)
 * crosses only the right edge, one crossing, so inside.
 */
public class Polygon {
    private Rectangle bounds;
    public int[] xs;
    public int[] ys;
    public int count;

    public Polygon(int[] xsInput, int[] ysInput, int vertexCount) {
        count = vertexCount;
        xs = new int[count];
        ys = new int[count];
        System.arraycopy(xsInput, 0, xs, 0, count);
        System.arraycopy(ysInput, 0, ys, 0, count);
    }

    public final Rectangle getBounds() {
        if (bounds == null) {
            int[] xCoords = xs;
            int[] yCoords = ys;
            int numPoints = count;
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = -2147483647;
            int maxY = -2147483647;
            int idx = 0;
            while (idx < numPoints) {
                minX = Math.min(minX, xCoords[idx]);
                maxX = Math.max(maxX, xCoords[idx]);
                int y = yCoords[idx];
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                idx++;
            }
            bounds = new Rectangle(minX, minY, maxX - minX, maxY - minY);
        }
        return bounds;
    }

    // Even-odd crossing test
    public final boolean contains(double pointX, double pointY) {
        if (count <= 2 || !getBounds().contains((int) pointX, (int) pointY)) return false;

        int crossings = 0;
        int previousXInt = xs[count - 1];
        int previousYInt = ys[count - 1];

        for (int vertexIndex = 0; vertexIndex < count; vertexIndex++) {
            int currentX = xs[vertexIndex];
            int currentY = ys[vertexIndex];

            edge: {
                if (currentY != previousYInt) {
                    int leftX;

                    if (currentX < previousXInt) {
                        if (pointX >= previousXInt) break edge;
                        leftX = currentX;
                    } else {
                        if (pointX >= currentX) break edge;
                        leftX = previousXInt;
                    }

                    double deltaX;
                    double deltaY;

                    if (currentY < previousYInt) {
                        if (pointY < currentY || pointY >= previousYInt) break edge;

                        if (pointX < leftX) {
                            crossings++;
                            break edge;
                        }

                        deltaX = pointX - currentX;
                        deltaY = pointY - currentY;
                    } else {
                        if (pointY < previousYInt || pointY >= currentY) break edge;

                        if (pointX < leftX) {
                            crossings++;
                            break edge;
                        }

                        deltaX = pointX - previousXInt;
                        deltaY = pointY - previousYInt;
                    }

                    if (deltaX < deltaY / (previousYInt - currentY) * (previousXInt - currentX)) {
                        crossings++;
                    }
                }
            }

            previousXInt = currentX;
            previousYInt = currentY;
        }

        return (crossings & 1) != 0;
    }
}
