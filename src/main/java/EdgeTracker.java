/**
 * Follows one straight edge of a barcode symbol from a chain of scan rectangles, then extends it
 * and pairs it with other edges. Each rectangle accepted by addScan adds one edge point to running
 * least-squares sums. The edge point depends on the direction and on whether the start or end edge
 * is tracked. fitsScan tests a candidate against those sums, and fitLine turns them into gradient,
 * intercept and a Segment after discarding outliers. For directions 90 and 270 the line is x =
 * gradient * y + intercept, otherwise y = gradient * x + intercept, and shift, matches and
 * extendLine all read it that way. fitLine must run before matches, isNear, shift, getBoundingBox
 * or extendLine, and extendLine also reads the width field set by refreshWidth.
 */
public final class EdgeTracker
{
    public int offset;
    public int extent;
    /** Travel direction in degrees: 90, 180, 270 or 360. */
    public int direction;
    /** True if this EdgeTracker tracks the start edge, else the end edge. */
    private boolean startEdge;
    /** Gradient of line through scan list. */
    public double gradient;
    /** Intercept of line through scan list. */
    public double intercept;
    /** True if list has produced line. */
    private boolean fitted;
    /** Expected separation from a matching edge in multiples of the width; 0 disables that check. */
    private double weight;
    /** Expected number of runs beyond the edge. */
    private int expectedCount;
    /** Fixed width estimate, or -1 to average the scan sizes. */
    private int width;
    /** Sum of the scan sizes across the track. */
    private int totalSize;
    /** Scan list of rectangles. */
    public ObjectList scanList;
    /** Line fitted through the scans. */
    public Segment line;
    /** True once the line has been extended. */
    public boolean complete;
    // sums for the least squares fit
    private double sumX = 0.;
    private double sumY = 0.;
    private double sumXY = 0.;
    private double sumXX = 0.;
    private double sumYY = 0.;
    /**
     * Passed as both bound arguments of traceLine during extension; matches compares it between
     * trackers, and in pass 1 the value 128 never matches.
     */
    public int bound;
    /**
     * widthSum and widthCount form a separate running average fed only by addWidth, independent of
     * totalSize and the scan list.
     */
    private int widthSum = 0;
    private int widthCount = 0;
    /**
     * When set, extendLine hands the line to it instead of sampling, and matches compares it with
     * the other tracker's indicator.
     */
    public Pdf417RowIndicator rowIndicator;

    public final int averageWidth()
    {
        // Integer mean, truncated: widths 7 and 8 give 7. Before any addWidth call it returns 0
        // instead of dividing by zero.
        return (widthCount == 0) ? 0 : (widthSum / widthCount);
    }

    public final void addWidth(int xw)
    {
        widthSum += xw;
        widthCount++;
    }

    /**
     * Other trackers attached through addLinked; created lazily, so it stays null until the first
     * link.
     */
    public ObjectList linked = null;

    /**
     * The byte argument is never read and only separates this signature from the delegating one.
     * width starts at -1, so estimateWidth averages scan sizes until refreshWidth fixes it. The
     * first rectangle is recorded at once, so fitsScan always finds a last scan on trackers built
     * here.
     */
    public EdgeTracker(int direction, int offset, Rectangle r, boolean startEdge, double weight, int expectedCount, int bound, byte dummy)
    {
        this.offset = offset;
        this.direction = direction;
        this.startEdge = startEdge;
        this.weight = weight;
        this.expectedCount = expectedCount;
        this.bound = bound;
        complete = false;
        fitted = false;
        scanList = new ObjectList();
        totalSize = 0;
        width = -1;
        addScan(r);
    }

    public EdgeTracker(int direction, int offset, Rectangle r, boolean startEdge, double weight, int expectedCount, int bound)
    {
        this(direction, offset, r, startEdge, weight, expectedCount, bound, (byte) 0);
    }

    /**
     * Builds an already complete tracker around a given line, taking the width from another
     * tracker's current estimate. direction, gradient and intercept keep their defaults. No scan
     * list is created, so methods that read scanList need one assigned first.
     */
    public EdgeTracker(EdgeTracker oet, Segment l, int bound)
    {
        startEdge = false;
        this.line = l;
        width = oet.estimateWidth();
        complete = true;
        fitted = false;
        this.bound = bound;
    }

    /**
     * Holds only a line and a bound; every other field keeps its Java default, including width 0
     * and complete false.
     */
    public EdgeTracker(Segment l, int bound)
    {
        this.line = l;
        this.bound = bound;
    }

    public final void refreshWidth()
    {
        // After this, estimateWidth returns this fixed value as long as any scans remain, and
        // isNear and extendLine read it directly.
        width = estimateWidth();
    }

    public final void reset()
    {
        // Only the scan list and the linked list are touched; the least-squares sums, totalSize,
        // fitted and line keep their values.
        scanList.clear();
        if (linked != null) {
            linked.clear();
            linked = null;
        }
    }

    public final Rectangle getBoundingBox()
    {
        // Coordinates are truncated to int before the min and difference are taken, so a line from
        // (10.7, 5) to (3.2, 20) gives a box at (3, 5) of width 7 and height 15.
        return new Rectangle(Math.min((int) line.start.x, (int) line.end.x),
                Math.min((int) line.start.y, (int) line.end.y),
                Math.abs(((int) line.start.x) - ((int) line.end.x)),
                Math.abs(((int) line.start.y) - ((int) line.end.y)));
    }

    public final String toString()
    {
        // The gradient is printed as a truncated percentage, so 0.257 appears as 25.
        String result = (startEdge ? "startEdge" : "endEdge") + " >> " + "  direction=" + direction + "  gradient=" + (int) (gradient * 100.0) + "  intercept=" + (int) intercept;
        result += (line != null ? ("  line=(" + (int) line.start.x + " , " + (int) line.start.y + " )" + "  (" + (int) line.end.x + " , " + (int) line.end.y + " )") : "");
        result += ("  bwBound = " + bound) + (scanList == null ? "" : ("  scans=" + scanList.size()));
        if (rowIndicator != null) {
            result += "\r\n" + rowIndicator;
        }
        return result;
    }

    public final void addScan(final Rectangle rect)
    {
        // Duplicates are checked against the newest scan only; an equal origin seen earlier in the
        // list is added again.
        if (scanList.size() > 0) {
            final Rectangle lastScan = (Rectangle) scanList.get(scanList.size() - 1);
            if ((lastScan.x == rect.x) && (lastScan.y == rect.y)) return;  // same origin as the last scan
        }
        // Widths are summed for 90 and 270 and heights otherwise; estimateWidth divides this by
        // the scan count.
        totalSize += ((direction == 90) || (direction == 270)) ? rect.width : rect.height;
        int x = 0, y = 0;
        // Records the rectangle's left or top pixel for a 90 or 180 start edge and for a 270 or
        // 360 end edge. In the other cases it records the right or bottom pixel, which is the
        // origin plus the size minus one. fitLine and fitsScan use the same choice, and any other
        // direction value records the origin.
        switch (direction) {
        case 90:
            x = rect.x;
            if (!startEdge) x += rect.width - 1;
            y = rect.y;
            break;
        case 180:
            x = rect.x;
            y = rect.y;
            if (!startEdge) y += rect.height - 1;
            break;
        case 270:
            x = rect.x;
            if (startEdge) x += rect.width - 1;
            y = rect.y;
            break;
        case 360:
            x = rect.x;
            y = rect.y;
            if (startEdge) y += rect.height - 1;
            break;
        default:
            break;
        }

        // These five sums are all the fit needs; fitLine subtracts a dropped scan's terms the same
        // way, so they must stay in step with scanList.
        sumX += x;
        sumY += y;
        sumXY += x * y;
        sumXX += x * x;
        sumYY += y * y;
        scanList.add(rect);
    }

    public final int estimateWidth()
    {
        final int count;
        // While width is -1 this is totalSize divided by the scan count, truncated: sizes 20, 21
        // and 23 give 21. An empty list gives 0 even when width is fixed.
        return ((count = scanList.size()) <= 0) ? 0 : ((width == -1) ? (totalSize / count) : width);
    }

    public final boolean fitsScan(final Rectangle rect, final boolean strict)
    {
        // For 90 and 270, scans are compared by y and the edge point is an x value; for 180 and
        // 360 the roles swap.
        final boolean across = (direction == 90) || (direction == 270);
        // Assumes at least one scan, which the scan-based constructors guarantee.
        final Rectangle lastRect = (Rectangle) scanList.get(scanList.size() - 1);

        // The tolerance is estimateWidth() divided by 6 when strict and by 2 otherwise, in integer
        // division: with a width of 20 that is 3 or 10 pixels.
        final int sensitivity = strict ? 6 : 2;

        if (across) {   // make sure within chain threshold of the last scan
            if (Math.abs(rect.y - lastRect.y) > (estimateWidth() / sensitivity)) {
                return (false);
            }
        } else {
            if (Math.abs(rect.x - lastRect.x) > (estimateWidth() / sensitivity)) {
                return (false);
            }
        }

        // also make sure its on some sort of straight line as well....
        final int count;
        // With a single scan the least-squares denominator is zero, so no fit is used. Non-strict
        // mode only requires the two rectangles to overlap along the edge. Strict mode requires
        // both their position and their size along that axis to differ by less than the tolerance.
        if ((count = scanList.size()) == 1) {
            if (!strict) {
                if (across) {
                    if ((rect.x + rect.width - 1 >= lastRect.x) && (rect.x <= lastRect.x + lastRect.width - 1)) {
                        return (true);
                    } else {
                        return (false);
                    }
                } else {
                    if ((rect.y + rect.height - 1 >= lastRect.y) && (rect.y <= lastRect.y + lastRect.height - 1)) {
                        return (true);
                    } else {
                        return (false);
                    }
                }
            } else {
                if (across) {
                    if ((Math.abs(rect.x - lastRect.x) < (estimateWidth() / sensitivity)) && (Math.abs(rect.width - lastRect.width) < (estimateWidth() / sensitivity))) {
                        return (true);
                    } else {
                        return (false);
                    }
                } else {
                    if ((Math.abs(rect.y - lastRect.y) < (estimateWidth() / sensitivity)) && (Math.abs(rect.height - lastRect.height) < (estimateWidth() / sensitivity))) {
                        return (true);
                    } else {
                        return (false);
                    }
                }
            }
        }
        double gradient;
        double intercept;
        final double x2 = sumX;
        // Repeats fitLine's regression in locals, so testing a candidate leaves the gradient and
        // intercept fields untouched.
        final double denom = (count * sumXY - x2 * sumY);
        double denom2;
        double numer;
        if (across) {
            denom2 = (count * sumYY - sumY * sumY);
            numer = (sumYY * x2 - sumXY * sumY);
        } else {
            denom2 = (count * sumXX - x2 * x2);
            numer = (sumXX * sumY - sumXY * x2);
        }
        gradient = (denom / denom2);
        intercept = (numer / denom2);

        double y;
        if (across) {
            // The predicted edge coordinate at the candidate's row is compared with the side of
            // the candidate that addScan would record. The comparison is strictly less-than, so
            // with a tolerance of 3 a gap of exactly 3 fails.
            y = gradient * rect.y + intercept;
            if (((direction == 90) && startEdge) || ((direction == 270) && !startEdge)) {
                if (Math.abs(rect.x - y) < (estimateWidth() / sensitivity)) {
                    return (true);
                } else {
                    return (false);
                }
            } else {
                if (Math.abs((rect.x + rect.width - 1) - y) < (estimateWidth() / sensitivity)) {
                    return (true);
                } else {
                    return (false);
                }
            }
        } else {
            y = gradient * rect.x + intercept;
            if (((direction == 180) && startEdge) || ((direction == 360) && !startEdge)) {
                if (Math.abs(rect.y - y) < (estimateWidth() / sensitivity)) {
                    return (true);
                } else {
                    return (false);
                }
            } else {
                if (Math.abs((rect.y + rect.height - 1) - y) < (estimateWidth() / sensitivity)) {
                    return (true);
                } else {
                    return (false);
                }
            }
        }
    }

    /**
     * Moves both the segment and the line equation. For x = g*y + c, a move by (dx, dy) gives an
     * intercept of c + dx - g*dy: with g 0.5, dx 4 and dy 2 the intercept rises by 3.
     */
    public final void shift(final int dx, final int dy)
    {
        final Segment lline = line;
        lline.start.x += dx;
        lline.start.y += dy;
        lline.end.x += dx;
        lline.end.y += dy;
        if ((direction == 90) || (direction == 270)) {
            intercept += dx - gradient * dy;
        } else {
            intercept += dy - gradient * dx;
        }
    }

    public final boolean fitLine(final int symbology)
    {
        int count;
        // Nothing in this class clears fitted once it is set, so later scans never change a fitted
        // line.
        if (fitted) return (true);

        // Symbology code 9 needs at least eight scans and every other code needs three. The check
        // runs each round because dropping outliers can fall below the minimum, and then the
        // method returns false.
        final int minimum = ((symbology == 9) ? 8 : 3);
        int minx, miny, maxx, maxy;

        // fit the line, then drop the worst scan until the rest lie close to it
        while (true) {
            if ((count = scanList.size()) < minimum) return (false);
            final double x2 = sumX;
            final double denom = (count * sumXY - x2 * sumY);
            double denom2;
            double numer;
            if ((direction == 90) || (direction == 270)) {
                denom2 = (count * sumYY - sumY * sumY);
                numer = (sumYY * x2 - sumXY * sumY);
            } else {
                denom2 = (count * sumXX - x2 * x2);
                numer = (sumXX * sumY - sumXY * x2);
            }
            gradient = (denom / denom2);
            intercept = (numer / denom2);

            double xdiff = 0.;
            double worstX = 0.;
            int worstIndex = -1, worstxS = -1, worstyS = -1, worstSize = -1;
            minx = Integer.MAX_VALUE;
            miny = Integer.MAX_VALUE;
            maxx = -Integer.MAX_VALUE;
            maxy = -Integer.MAX_VALUE;

            // Each scan's residual is measured along the dependent axis at the same edge point
            // addScan used, while the range of the independent axis is collected for the segment
            // ends.
            for (int vl = 0; vl < count; vl++) {
                int scanx = 0, scany = 0, scanS = 0;
                final Rectangle xr = (Rectangle) scanList.get(vl);
                switch (direction) {
                case 90:
                    scanx = xr.x;
                    scanS = xr.width;
                    if (!startEdge) scanx += scanS - 1;
                    scany = xr.y;
                    xdiff = scanx - gradient * scany - intercept;
                    if (scany < miny) miny = scany;
                    if (scany > maxy) maxy = scany;
                    break;

                case 180:
                    scanx = xr.x;
                    scany = xr.y;
                    scanS = xr.height;
                    if (!startEdge) scany += scanS - 1;
                    xdiff = scany - gradient * scanx - intercept;
                    if (scanx < minx) minx = scanx;
                    if (scanx > maxx) maxx = scanx;
                    break;

                case 270:
                    scanx = xr.x;
                    scanS = xr.width;
                    if (startEdge) scanx += scanS - 1;
                    scany = xr.y;
                    xdiff = scanx - gradient * scany - intercept;
                    if (scany < miny) miny = scany;
                    if (scany > maxy) maxy = scany;
                    break;

                case 360:
                    scanx = xr.x;
                    scany = xr.y;
                    scanS = xr.height;
                    if (startEdge) scany += scanS - 1;
                    xdiff = scany - gradient * scanx - intercept;
                    if (scanx < minx) minx = scanx;
                    if (scanx > maxx) maxx = scanx;
                    break;

                default:
                    break;
                }
                if (Math.abs(xdiff) > worstX) {
                    worstX = Math.abs(xdiff);
                    worstIndex = vl;
                    worstxS = scanx;
                    worstyS = scany;
                    worstSize = scanS;
                }
            }
            // The worst scan is dropped when its residual exceeds estimateWidth() divided by 4:
            // with width 20, a scan more than 5 pixels off is removed. Its terms are taken out of
            // the sums and totalSize, and the loop refits. While width is -1 the estimate follows
            // the remaining scans, so the threshold can change between rounds.
            if (worstX > estimateWidth() / 4) {
                scanList.removeAt(worstIndex);

                sumX -= worstxS;
                sumY -= worstyS;

                sumXX -= worstxS * worstxS;
                sumYY -= worstyS * worstyS;
                sumXY -= worstxS * worstyS;

                totalSize -= worstSize;
            } else {
                break;
            }
        }
        // The segment runs from the smallest to the largest independent coordinate of the kept
        // scans, with the other coordinate taken from the fitted equation.
        if ((direction == 90) || (direction == 270)) {
            line = new Segment(gradient * miny + intercept, miny, gradient * maxy + intercept, maxy);
        } else {
            line = new Segment(minx, gradient * minx + intercept, maxx, gradient * maxx + intercept);
        }
        fitted = true;
        return (true);
    }

    public final boolean matches(EdgeTracker et2, final int symbology, int pass)
    {
        // Every test below must pass for true, except that codes 21 and 25 return early after
        // their own gap test.
        if (direction != et2.direction) return (false);
        int et2Bound = et2.bound;
        // With pass 1 the bounds must be equal and not 128; with pass 2 they must
        // differ.
        if (pass == 1) {
            if (bound != et2Bound) return (false);
            if (bound == 128) return (false);
        } else if (pass == 2) {
            if (bound == et2Bound) return (false);
        }

        // The midpoints set the order: for 90 this tracker must lie at smaller x, for 270 at
        // larger x, for 180 at smaller y, and for any other direction at larger y.
        double mx1 = (line.start.x + line.end.x) / 2.0;
        double my1 = (line.start.y + line.end.y) / 2.0;
        double mx2 = (et2.line.start.x + et2.line.end.x) / 2.0;
        double my2 = (et2.line.start.y + et2.line.end.y) / 2.0;
        if (direction == 90) {
            if (mx1 >= mx2) return (false);
        } else if (direction == 270) {
            if (mx1 <= mx2) return (false);
        } else if (direction == 180) {
            if (my1 >= my2) return (false);
        } else if (my1 <= my2) return (false);

        // The longitudinal codes get a tighter width band, skip the gradient comparison and are
        // judged by the gap between midpoints instead of the projection test at the end.
        final boolean longitudinal = (symbology == 21) || (symbology == 20) || (symbology == 22) || (symbology == 25) || (symbology == 26);

        // this width must lie in a band around the other tracker's width
        final int et2Width = et2.estimateWidth();
        // With an other width of 30, longitudinal codes accept 24 to 33 and the rest accept 20 to
        // 60, inclusive, in integer arithmetic.
        int min, max;
        if (longitudinal) {
            min = (et2Width << 3) / 10;
            max = et2Width * 11 / 10;
        } else {
            min = (et2Width << 1) / 3;
            max = et2Width << 1;
        }

        if ((this.estimateWidth() < min) || (this.estimateWidth() > max)) return (false);

        if (!longitudinal) {
            double gdiff = Math.abs(this.gradient - et2.gradient);
            if (gdiff > 0.3) return (false);
        }

        // A weight of 0 on either tracker skips this test. Otherwise the separation must be within
        // four widths of each tracker's width times its weight. With width 10 and weight 5,
        // separations from 10 to 90 pass.
        if ((weight != 0) && (et2.weight != 0)) {
            // separation of the two lines at this line's start
            double separation;
            if ((direction == 90) || (direction == 270)) {
                separation = gradient * line.start.y + intercept - et2.gradient * line.start.y - et2.intercept;
            } else {
                separation = gradient * line.start.x + intercept - et2.gradient * line.start.x - et2.intercept;
            }
            separation = Math.abs(separation);
            if (Math.abs(separation - estimateWidth() * weight) > (4 * estimateWidth())) return (false);
            if (Math.abs(separation - et2.estimateWidth() * et2.weight) > (4 * et2.estimateWidth())) return (false);
        }

        // Row indicators are compared only when both trackers carry one; otherwise this test is
        // skipped.
        if ((rowIndicator != null) && (et2.rowIndicator != null)) {
            final Pdf417RowIndicator mine = rowIndicator;
            final Pdf417RowIndicator other = et2.rowIndicator;
            if ((mine == null) || (other == null)) {
                return (false);
            }
            if (!mine.matchRow(other)) return (false);
        }

        if (longitudinal) {
            // distance between the midpoints and the slope of the line joining them
            int gap;
            double slope;
            if ((direction == 90) || (direction == 270)) {
                gap = (int) Math.abs(mx2 - mx1);
                if (Math.abs(mx2 - mx1) < 65) return (false);
                slope = (my2 - my1) / (mx2 - mx1);
            } else {
                gap = (int) Math.abs(my2 - my1);
                if (Math.abs(my2 - my1) < 65) return (false);
                slope = (mx2 - mx1) / (my2 - my1);
            }
            if (Math.abs(slope) > 0.175) return (false); // about 10 degrees
            // The average of the two width estimates scales the gap tests below.
            int avWidth = (estimateWidth() + et2.estimateWidth()) / 2;

            int lowRef = 0, highRef = 1000;
            if (symbology == 21) {
                // Codes 21 and 25 convert the gap to a whole-number value and require it to lie
                // near one of three figures, then return without the range test. A gap of 300 with
                // average width 40 gives 5100 / 40 = 127, halved to 63 and reduced to 62. That is
                // within 6 of 63, so code 21 accepts.
                int value = gap * 17 / avWidth / 2 - 1;
                if ((Math.abs(value - 63) >= 6) && (Math.abs(value - 103) >= 10) && (Math.abs(value - 123) >= 12)) {
                    return (false);
                }
                return (true);
            } else if (symbology == 20) {
                lowRef = 55;
                highRef = 80;
            } else if (symbology == 22) {
                lowRef = 30;
                highRef = 47;
            } else if (symbology == 25) {
                int value = gap * 17 / avWidth / 2 - 1;
                if ((Math.abs(value - 73) >= 3) && (Math.abs(value - 103) >= 5) && (Math.abs(value - 133) >= 6)) {
                    return (false);
                }
                return (true);
            } else if (symbology == 26) {
                lowRef = 58;
                highRef = 72;
            }
            // Other types accept a gap between lowRef/5 and highRef/4 average widths.
            int minGap = lowRef * avWidth / 5, maxGap = highRef * avWidth / 4;
            if ((gap >= minGap) && (gap <= maxGap)) {
                return (true);
            }
            return (false);
        }

        // where the normal through this line's midpoint meets the other tracker's line
        double px, py;
        if ((direction == 90) || (direction == 270)) {
            py = (my1 + gradient * (line.start.x + line.end.x) / 2.0 - gradient * et2.intercept) / (1.0 + gradient * et2.gradient);
            px = et2.gradient * py + et2.intercept;
        } else {
            px = (mx1 + gradient * (line.start.y + line.end.y) / 2.0 - gradient * et2.intercept) / (1.0 + gradient * et2.gradient);
            py = et2.gradient * px + et2.intercept;
        }
        // The pair passes when the point is closer than the other segment's length to both of its
        // ends. It also passes when its distance from either end differs from that length by less
        // than one width, which admits points up to about a width beyond an end.
        double length = et2.line.start.distanceTo(et2.line.end);
        double xdiff1 = et2.line.start.distanceToCoords(px, py);
        double xdiff2 = et2.line.end.distanceToCoords(px, py);

        if ((xdiff1 < length) && (xdiff2 < length)) {
            return (true);
        }
        if (!(Math.abs(xdiff1 - length) < estimateWidth()) && !(Math.abs(xdiff2 - length) < estimateWidth())) {
            return (false);
        }
        return (true);
    }

    /**
     * Appends without checking for duplicates; the list is created on first use.
     */
    public final void addLinked(EdgeTracker l)
    {
        if (linked == null) {
            linked = new ObjectList();
        }
        linked.add(l);
    }

    public final void clearLinked()
    {
        // Empties the list but keeps the object, whereas reset also sets linked to null.
        if (linked != null) {
            linked.clear();
        }
    }

    public final boolean isNear(EdgeTracker et)
    {
        if (this == et) return (true);
        // Reads the width field directly, so width must come from refreshWidth or the copy
        // constructor. While width is -1 the tolerance is negative and the endpoint comparison
        // cannot pass. Otherwise the lines are near when all four endpoints agree within a quarter
        // width, or when Segment.distanceTo puts an endpoint of one within that distance of the
        // other.
        double tolerance = width / 4.;
        if ((Math.abs(line.start.x - et.line.start.x) < tolerance) && (Math.abs(line.start.y - et.line.start.y) < tolerance) && (Math.abs(line.end.x - et.line.end.x) < tolerance) && (Math.abs(line.end.y - et.line.end.y) < tolerance)) {
            return (true);
        }
        double xdiff1 = line.distanceTo(et.line.start);
        double xdiff2 = line.distanceTo(et.line.end);
        double xdiff3 = et.line.distanceTo(line.start);
        double xdiff4 = et.line.distanceTo(line.end);
        if (Math.min(Math.min(xdiff1, xdiff2), Math.min(xdiff3, xdiff4)) < tolerance) {
            return (true);
        }
        return (false);
    }

    /**
     * Extends the fitted line in both directions while rows sampled across it still look like this edge.
     */
    public final void extendLine(DecodeSink finder, int[] runLengths, boolean strict)
    {
        // Runs once; the copy constructor also sets complete, so trackers built from a given line
        // are never extended.
        if (complete) return;

        int bias = strict ? 6 : 2;
        // (unitx, unity) is the unit direction of x = g*y + c. The offset built below is
        // perpendicular to the line and has length width / sqrt(1 + g*g), and span is its x part
        // before the switch.
        double xUnit = Math.sqrt(gradient * gradient + 1.0);

        double unitx = gradient / xUnit;
        double unity = 1.0 / xUnit;

        // half length of each sampled row, measured across the line
        int span;
        // With width 20 and gradient 0, span is 20 and the offset is (20, 0). With gradient 1,
        // span is 10 and both components have size 10.
        int trialx = span = (int) (width * unity * unity);
        int trialy = (int) (width * unity * unitx);
        boolean across = true;

        switch (direction) {
        case 90:
            trialy = -trialy;
            break;
        case 180:
            across = false;
            int h = trialx;
            trialx = -trialy;
            trialy = h;
            break;
        case 270:
            trialx = -trialx;
            break;
        case 360:
            across = false;
            int d = trialx;
            trialx = trialy;
            trialy = -d;
            break;
        default:
            break;
        }

        // End edges sample from the opposite side, so the offset is reversed.
        if (!startEdge) {
            trialx = -trialx;
            trialy = -trialy;
        }

        Pdf417RowIndicator rind;
        // With a row indicator the line is handed over, with the offset doubled for end edges, and
        // no rows are sampled.
        if ((rind = rowIndicator) != null) {
            if (!startEdge) {
                trialx <<= 1;
                trialy <<= 1;
            }
            rind.drawLine(line, -trialx, -trialy);
            complete = true;
            return;
        }

        int start;
        int end;

        // start and end are the fitted segment's extent along the travel axis, truncated to int.
        if (across) {
            start = (int) line.start.y;
            end = (int) line.end.y;
        } else {
            start = (int) line.start.x;
            end = (int) line.end.x;
        }

        // average run profile beyond the edge along the fitted part of the line
        double[] reference = new double[expectedCount - 3];
        int matchedRows = 0;

        for (int k = 0; k < expectedCount - 3; k++)
            reference[k] = 0;

        // This pass walks every row of the fitted segment with a negative count, so isEdgeSpan
        // adds each qualifying row's runs into reference; dividing by matchedRows gives the mean
        // run lengths. If no row qualifies, the count stays 0 and the passes below accept rows on
        // structure alone.
        for (int edge = start; edge <= end; edge++) {
            int x, y;
            if (across) {
                y = edge;
                x = (int) (gradient * y + intercept);
            } else {
                x = edge;
                y = (int) (gradient * x + intercept);
            }

            // Each sample traces from the offset point on one side of the edge to the point on the
            // other, writing run lengths into runLengths.
            int runs = finder.traceLine(x - trialx, y - trialy, x + trialx, y + trialy, runLengths, bound, bound);
            boolean onEdge = isEdgeSpan(-1, reference, runs, runLengths, span);

            if (onEdge) matchedRows++;
        }
        if (matchedRows > 0) {
            for (int k = 0; k < expectedCount - 3; k++) {
                reference[k] /= matchedRows;
            }
        }

        // Walks back from start one row at a time with no fixed limit. A miss ends the walk only
        // when the row is more than span/bias rows behind PairTracker's predicted position, so
        // short gaps are bridged. With span 20 in strict mode that allowance is 3 rows.
        PairTracker lastbit = new PairTracker(start, false);

        for (int edge = start; ; edge--) {
            int x, y;
            if (across) {
                y = edge;
                x = (int) (gradient * y + intercept);
            } else {
                x = edge;
                y = (int) (gradient * x + intercept);
            }

            int runs = finder.traceLine(x - trialx, y - trialy, x + trialx, y + trialy, runLengths, bound, bound);
            boolean onEdge = isEdgeSpan(matchedRows, reference, runs, runLengths, span);

            // if its claimed extend line.
            if (onEdge) {
                lastbit.advance(edge);
            } else if ((lastbit.predict() - edge) > (span / bias)) break;
        }
        // The start moves only if the walk got past it. Its other coordinate comes from the fitted
        // equation, so gradient and intercept still describe the extended line.
        if (lastbit.predict() < start) {
            if (across) {
                line.setStartX(gradient * lastbit.predict() + intercept);
                line.setStartY(lastbit.predict());
            } else {
                line.setStartY(gradient * lastbit.predict() + intercept);
                line.setStartX(lastbit.predict());
            }
        }
        // The same walk, run forwards from end, moves the segment's end.
        lastbit = new PairTracker(end, true);

        for (int edge = end; ; edge++) {
            int x, y;
            if (across) {
                y = edge;
                x = (int) (gradient * y + intercept);
            } else {
                x = edge;
                y = (int) (gradient * x + intercept);
            }

            int runs = finder.traceLine(x - trialx, y - trialy, x + trialx, y + trialy, runLengths, bound, bound);
            boolean onEdge = isEdgeSpan(matchedRows, reference, runs, runLengths, span);

            // if its claimed extend line.
            if (onEdge) {
                lastbit.advance(edge);
            } else if ((edge - lastbit.predict() > (span / bias))) break;
        }
        if (lastbit.predict() > end) {
            if (across) {
                line.setEndX(gradient * lastbit.predict() + intercept);
                line.setEndY(lastbit.predict());
            } else {
                line.setEndY(gradient * lastbit.predict() + intercept);
                line.setEndX(lastbit.predict());
            }
        }
        complete = true;
    }

    /**
     * Checks whether a sampled row crosses this edge. A negative count adds the row's profile
     * to coeffs, a positive count compares it against the averaged profile.
     */
    private final boolean isEdgeSpan(int count, double[] coeffs, int runCount, int[] runLengths, int scale)
    {
        // Run lengths are added until their sum reaches three quarters of scale, and edger is then
        // the run containing that point. With scale 20, runs 6 and 12 stop at index 1. A row whose
        // runs never reach the threshold fails.
        int end = runCount;
        int run = 0;
        int edger;
        for (edger = 0; ; edger++) {
            if (edger >= end) break;
            if ((run += runLengths[edger]) < ((scale * 3) / 4)) continue;
            break;
        }
        if (edger == end) return (false);
        // That run must have an odd index and be at least scale/2 long: in the example, 12 is at
        // least 10, so the row goes on.
        if ((edger % 2) == 0) return (false);
        boolean wideRun = (runLengths[edger] >= (scale / 2));

        if (!wideRun) return (false);
        // The runs after it must number from expectedCount-2 to expectedCount+2, so 6 to 10 when 8
        // are expected. This ensures the expectedCount-3 runs read below exist.
        if ((end - edger - 1 < expectedCount - 2) || (end - edger - 1 > expectedCount + 2)) return (false);

        // A count of 0 means no averaged profile exists, so structure alone decides.
        if (count == 0) {
            return (true);
        } else if (count > 0) {
            boolean fits = true;
            // A run passes if it is within 2 of half the mean, or if it is between half and twice
            // the mean. With a mean of 10, runs of 4 and 15 pass, while 2 and 21 fail.
            for (int i = 0; i < expectedCount - 3; i++) {
                if (Math.abs(runLengths[i + edger + 1] - coeffs[i] / 2) > 2) {
                    if (runLengths[i + edger + 1] < (coeffs[i] / 2)) fits = false;
                    else if (runLengths[i + edger + 1] > (coeffs[i] * 2)) fits = false;
                }
            }
            return (fits);
        }
        // For a negative count, the expectedCount-3 runs after the edge run are added into coeffs
        // and the row is reported as a match; extendLine divides the sums later.
        for (int i = edger + 1; i < edger + expectedCount - 2; i++) {
            coeffs[i - edger - 1] += runLengths[i];
        }
        return (true);
    }
}
