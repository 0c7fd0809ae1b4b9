/**
 * Detector for mode 5; imageWidth and imageHeight are passed to BlockFinder as its width and height.
 */
public final class QrDetector extends ScanState {
    private int imageWidth;
    private int imageHeight;

    public QrDetector(int width, int height, Placeholder ph) {
        super(ph, 0);
        this.imageWidth = width;
        this.imageHeight = height;
    }

    /**
     * The same mode value detectInto passes to BlockFinder.
     */
    public final int getMode() {
        return 5;
    }

    public final boolean isReady() {
        return true;
    }

    public final int getThreshold(int code) {
        return -1;
    }

    public final String describe(String code) {
        return "";
    }

    public final int computeRun(int x, int y, int dx, int[] buffer, int max, int minRun, int barCount) {
        return Integer.MAX_VALUE;
    }

    public final boolean matchPattern(int startOffset, int[] runLengths, EdgeTracker currentEdge, 
            EdgeTracker origin, ObjectList corners, ObjectMap results) {
        return false;
    }

    /**
     * Finds candidate blocks in image or its adaptive mask, wraps each in a DecodeTask, and when
     * running inline stops at the first task whose compute returns non-null; blocks come from
     * BlockFinder in ascending pixel count, so smaller blocks are tried first.
     */
    public final void detectInto(DecodeSink sink, BitMatrix image, int tolerance, boolean adaptive, 
            ObjectList regions, HistogramThreshold histogram, String filter, int maxThreads, 
            ProgressListener listener) {
        BitMatrix source = image;
        if (adaptive) {
            // blockSize 20 means a 41-pixel window; an image 41 pixels or less in either direction
            // makes the mask fall back to the global mean.
            source = new AdaptiveMask(image, 20);
        }

        BlockFinder blockFinder = new BlockFinder(5, imageWidth, imageHeight, source, tolerance, 
                histogram, maxThreads, listener, context);
        
        ObjectList decoders = new ObjectList();
        EnumerationIterator blocks = blockFinder.blockIterator();
        
        while (blocks.hasNext()) {
            RegionOfInterest roi = (RegionOfInterest) blocks.next();
            // Each task gets the original image and source, the same object unless adaptive, plus
            // the threshold BlockFinder ended with, which can differ from tolerance after its
            // second scan.
            decoders.add(new DecodeTask(this, roi, sink, image, source, blockFinder.threshold, regions, context));
        }

        // With worker threads and a listener the tasks are not run here
        if (maxThreads != 0 && listener != null) {
            return;
        }

        // A non-null result ends the loop; an exception is swallowed and the next block is tried.
        EnumerationIterator it = decoders.iterator();
        while (it.hasNext()) {
            Computation decoder = (Computation) it.next();
            try {
                if (decoder.compute() != null) {
                    break;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Walks from x1,y1 along the direction of vector x2,y2, one pixel per step, counting dark
     * pixels on a perpendicular line at each step; returns the offset to the falling edge of that
     * profile nearest expectedOffset steps, or null when no edge is found.
     */
    private static PointDouble sampleAlongEdge(BitMatrix image, int threshold, boolean thick, 
            CyclicPointSet corners, int x1, int y1, int x2, int y2, int expectedOffset) {
        int[] candidates = new int[15];
        int candidateCount = 0;

        // Unit vector of the walk; the perpendicular used for sampling is (unitY, -unitX).
        double dist = Math.sqrt(x2 * x2 + y2 * y2);
        double unitY = y2 / dist;
        double unitX = x2 / dist;

        Point2 p1 = new Point2(corners.xs[0], corners.ys[0]);
        Point2 p2 = new Point2(corners.xs[1], corners.ys[1]);
        Point2 p3 = new Point2(corners.xs[3], corners.ys[3]);

        // Walk length is the distance from corner point 0 to point 3, and the sample line reaches
        // half the distance from point 0 to point 1 on each side, so it covers 2*sampleWidth+1
        // pixels.
        int stepCount = (int) p1.distanceTo(p3) + 1;
        int sampleWidth = (int) p1.distanceTo(p2) / 2;
        int[] profile = new int[stepCount];
        double stepX = unitX;
        double stepY = unitY;
        double sampleX = unitY;
        double sampleY = -unitX;
        int maxDark = -1;

        for (int i = 1; i < stepCount; i++) {
            int darkCount = 0;
            double cx = x1 + i * stepX;
            double cy = y1 + i * stepY;
            for (int j = -sampleWidth; j <= sampleWidth; j++) {
                int px = (int) (cx + j * sampleX + 0.5);
                int py = (int) (cy + j * sampleY + 0.5);
                if (image.getPixel(px, py) < threshold) {
                    darkCount++;
                }
            }
            profile[i] = darkCount;
            if (darkCount > maxDark) {
                maxDark = darkCount;
            }
        }

        // An edge is a step where the dark count falls from above maxDark/divisor to at or below
        // it; profile[0] stays 0, so step 1 never qualifies. If the largest count is 12 and thick
        // is set, the bound is 2, and a run 9, 4, 2 marks the step holding 2.
        int divisor = thick ? 6 : 3;
        for (int i = 1; i < stepCount; i++) {
            if (profile[i - 1] > maxDark / divisor && profile[i] <= maxDark / divisor) {
                candidates[candidateCount] = i;
                candidateCount++;
                if (candidateCount >= candidates.length) {
                    break;
                }
            }
        }

        if (candidateCount == 0) {
            return null;
        }

        // Ties keep the earlier edge because the comparison is strict.
        int bestOffset = candidates[0];
        for (int i = 1; i < candidateCount; i++) {
            if (Math.abs(expectedOffset - candidates[i]) < Math.abs(expectedOffset - bestOffset)) {
                bestOffset = candidates[i];
            }
        }

        // An offset in pixels from x1,y1 along the walk, not an absolute point.
        return new PointDouble(bestOffset * stepX, bestOffset * stepY);
    }

    /**
     * Refines four corners over at most six passes: each pass rebuilds every corner from a small
     * grid near it and returns once the corners move by 8 or fewer pixels in total; returns null
     * if any edge sample fails or six passes do not settle.
     */
    public static CyclicPointSet locateCorners(QrDetector detector, BitMatrix image, int threshold, 
            boolean thick, Polygon initialCorners, boolean useFixedEdges) {
        Polygon current = initialCorners;
        int iteration = 1;

        do {
            PointDouble p0 = new PointDouble(current.xs[0], current.ys[0]);
            PointDouble p1 = new PointDouble(current.xs[1], current.ys[1]);
            // p3 holds corner 2, so side2 measures corner 1 to corner 2.
            PointDouble p3 = new PointDouble(current.xs[2], current.ys[2]);

            double side1 = p0.distanceTo(p1);
            double side2 = p1.distanceTo(p3);
            int maxSide = Math.max((int) side1, (int) side2);
            boolean edges13 = side2 > side1;
            int samplePoints;

            // maxSide 150 gives 3, so dx,dy below is a third of the edge from corner 0 to corner
            // 1, or to corner 3 when edges13.
            if (maxSide < 100) {
                samplePoints = 2;
            } else if (maxSide < 200) {
                samplePoints = 3;
            } else {
                samplePoints = 4;
            }

            int[] finalXs = new int[4];
            int[] finalYs = new int[4];
            int[] gridXs = new int[4];
            int[] gridYs = new int[4];
            int[] scanXs1 = new int[4];
            int[] scanYs1 = new int[4];
            int[] scanXs2 = new int[4];
            int[] scanYs2 = new int[4];

            int i = 0;
            while (i < 4) {
                // Cyclic neighbours of corner i: for i 3 they are next 0, opposite 1, prev 2.
                int next = i == 3 ? 0 : i + 1;
                int opposite = next == 3 ? 0 : next + 1;
                int prev = opposite == 3 ? 0 : opposite + 1;

                gridXs[0] = current.xs[i];
                gridYs[0] = current.ys[i];

                int edgeCorner = edges13 ? 3 : 1;
                int dx = (current.xs[edgeCorner] - current.xs[0]) / samplePoints;
                int dy = (current.ys[edgeCorner] - current.ys[0]) / samplePoints;

                // The step is always measured from corner 0; the sign flip and quarter turns
                // orient it for corner i, and edges13 adds one more quarter turn.
                if (i == 2 || i == 3) {
                    dy = -dy;
                    dx = -dx;
                }
                // Rotate the step vector by a quarter turn
                if (i == 1 || i == 3) {
                    int swap = dx;
                    dx = -dy;
                    dy = swap;
                }
                if (edges13) {
                    int swap = dx;
                    dx = dy;
                    dy = -swap;
                }

                // The grid is a square on corner i with sides dx,dy and its perpendicular -dy,dx.
                gridXs[1] = current.xs[i] + dx;
                gridYs[1] = current.ys[i] + dy;
                gridXs[2] = current.xs[i] + dx - dy;
                gridYs[2] = current.ys[i] + dx + dy;
                gridXs[3] = current.xs[i] - dy;
                gridYs[3] = current.ys[i] + dx;

                int dist = thick ? 4 : 5;
                // The grid is pulled back along its diagonal by a quarter (thick) or a fifth: with
                // dx 20 and dy 0 the diagonal is 20,20, and a fifth shifts every point by -4,-4.
                int offsetX = (gridXs[2] - gridXs[0]) / dist;
                int offsetY = (gridYs[2] - gridYs[0]) / dist;

                for (int j = 0; j < 4; j++) {
                    gridXs[j] -= offsetX;
                    gridYs[j] -= offsetY;
                }

                scanXs1[0] = gridXs[0];
                scanXs2[0] = gridXs[0];
                scanYs1[0] = gridYs[0];
                scanYs2[0] = gridYs[0];

                scanXs1[3] = (gridXs[0] + gridXs[1]) / 2;
                scanYs1[3] = (gridYs[0] + gridYs[1]) / 2;
                scanXs1[2] = (gridXs[3] + gridXs[2]) / 2;
                scanYs1[2] = (gridYs[3] + gridYs[2]) / 2;
                scanXs1[1] = gridXs[3];
                scanYs1[1] = gridYs[3];

                scanXs2[1] = gridXs[1];
                scanYs2[1] = gridYs[1];
                scanXs2[2] = (gridXs[1] + gridXs[2]) / 2;
                scanYs2[2] = (gridYs[1] + gridYs[2]) / 2;
                scanXs2[3] = (gridXs[0] + gridXs[3]) / 2;
                scanYs2[3] = (gridYs[0] + gridYs[3]) / 2;

                CyclicPointSet leftEdge = new CyclicPointSet(scanXs1, scanYs1, 4);
                // avgX,avgY, the midpoint of leftEdge points 2 and 3, is the start of both edge
                // searches below.
                int avgX = (leftEdge.xs[2] + leftEdge.xs[3]) / 2;
                int avgY = (leftEdge.ys[2] + leftEdge.ys[3]) / 2;

                Segment seg1 = new Segment(current.xs[i], current.ys[i], current.xs[prev], current.ys[prev]);
                PointDouble avgPoint1 = new PointDouble(avgX, avgY);
                // The distance from the start point to the edge through corner i and prev is the
                // expected offset for sampling.
                int dist1 = (int) seg1.distanceTo(avgPoint1);
                // The first search walks in the direction from corner next toward corner i, the
                // second from prev toward corner i.
                int edgeX1 = current.xs[i] - current.xs[next];
                int edgeY1 = current.ys[i] - current.ys[next];

                PointDouble offset1;
                // Unless useFixedEdges is set and when side1 and side2 differ, these conditions
                // and the ones below are complementary, so exactly one offset per corner comes
                // from projecting onto an edge; when the sides are equal both are sampled from the
                // image.
                if (!useFixedEdges && (side1 < side2 && (i == 1 || i == 3) || side1 > side2 && (i == 0 || i == 2))) {
                    offset1 = seg1.project(avgPoint1);
                    offset1.x -= avgPoint1.x;
                    offset1.y -= avgPoint1.y;
                } else {
                    offset1 = sampleAlongEdge(image, threshold, thick, leftEdge, avgX, avgY, edgeX1, edgeY1, dist1);
                }

                if (offset1 == null) {
                    return null;
                }

                CyclicPointSet rightEdge = new CyclicPointSet(scanXs2, scanYs2, 4);
                Segment seg2 = new Segment(current.xs[i], current.ys[i], current.xs[next], current.ys[next]);
                PointDouble avgPoint2 = new PointDouble(avgX, avgY);
                int dist2 = (int) seg2.distanceTo(avgPoint2);
                int edgeX2 = current.xs[i] - current.xs[prev];
                int edgeY2 = current.ys[i] - current.ys[prev];

                PointDouble offset2;
                if (!useFixedEdges && (side1 > side2 && (i == 1 || i == 3) || side1 < side2 && (i == 0 || i == 2))) {
                    offset2 = seg2.project(avgPoint2);
                    offset2.x -= avgPoint2.x;
                    offset2.y -= avgPoint2.y;
                } else {
                    offset2 = sampleAlongEdge(image, threshold, thick, rightEdge, avgX, avgY, edgeX2, edgeY2, dist2);
                }

                if (offset2 == null) {
                    return null;
                }

                // The new corner is the start point plus both offsets, truncated to int.
                finalXs[i] = avgX + (int) (offset1.x + offset2.x);
                finalYs[i] = avgY + (int) (offset1.y + offset2.y);
                i++;
            }

            CyclicPointSet result = new CyclicPointSet(finalXs, finalYs, 4);

            int delta = Math.abs(current.xs[0] - result.xs[0]) + Math.abs(current.xs[1] - result.xs[1])
                    + Math.abs(current.xs[2] - result.xs[2]) + Math.abs(current.xs[3] - result.xs[3])
                    + Math.abs(current.ys[0] - result.ys[0]) + Math.abs(current.ys[1] - result.ys[1])
                    + Math.abs(current.ys[2] - result.ys[2]) + Math.abs(current.ys[3] - result.ys[3]);

            // delta sums the absolute change of all eight coordinates; 8 or less, for example
            // every coordinate moving by one pixel, ends the refinement.
            if (delta <= 8) {
                return result;
            }

            // The refined corners feed the next pass; the post-increment test runs passes with
            // iteration 1 to 6.
            current = result;
        } while (iteration++ < 6);

        return null;
    }
}
