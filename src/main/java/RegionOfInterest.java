/**
 *  The RegionOfInterest class represents a region of interest in the
 *  document that is built up from horizontal spans of pixels.
 */
public final class RegionOfInterest
{
  private Placeholder image;
  /*
   *   Information about how pixels in the region are distributed.
  */
  public int minX, maxX, minY, maxY;
  /**
   * Extreme points: leftY and rightY are the rows of minX and maxX, topX and bottomX the columns
   * of minY and maxY.
   */
  private int leftY, rightY, topX, bottomX;
  /**
   * Diagonal extremes: upperLeft minimises x + y and lowerRight maximises it; the other pair
   * tracks x - y.
   */
  private int upperLeftX, upperLeftY, lowerRightX, lowerRightY;
  private int lowerLeftX, lowerLeftY, upperRightX, upperRightY;
  /*
   *  The number of pixels represented by this region.
   */
  public int pixelCount;
  /*
   *  The number of segments added to this region.
   */
  private int segmentCount;
  /*
   *  A set of regions that are children of this region of
   *  interest.  These are RegionOfInterests.
   */
  private ObjectList children = null;
  /*
   *  A set of row and column ranges that span the region.
   */
  public ObjectList rowRanges = null;
  public ObjectList colRanges = null;
  /*
   *  The shape that is fit to the polygon.
   */
  public CyclicPointSet shape;
  /*
   *  Set when the sides of the fitted shape are of similar length.
   */
  public boolean straight;
  /*
   *  Was this region already merged?
   */
  public boolean merged;
  /**
   * Construct an empty region.
   */
  public RegionOfInterest(Placeholder image)
  {
    this.image = image;
    pixelCount = 0;
    merged = false;
  }
 /*
  *  Calculate the ratio of the smaller to the larger axis distance
  *  between two points.
  */
  private static double ratio(int x1, int y1, int x2, int y2)
  {
    // Gives 0 for two points in a line along an axis and 1 for a 45 degree step.
    final int x = Math.abs(x1 - x2);
    final int y = Math.abs(y1 - y2);
    final int min = Math.min(x, y);
    final int max = Math.max(x, y);
    // Coincident points return MAX_VALUE, which counts as above 0.5 and not below it in fitShape.
    if (max == 0)
      return Double.MAX_VALUE;
    else
      return (double) min / max;
  }
  /**
   *  Get the center of the region.
   */
  public final PointDouble center()
  {
    // The +1 centres on pixel extents: minX 2, maxX 5 gives 4.0, the middle of pixels 2..5.
    return new PointDouble((minX + maxX + 1) / 2.0,
                                    (minY + maxY + 1) / 2.0);
  }
  /**
   * Get the height of the region.
   */
  public final int height()
  {
    return maxY - minY + 1;
  }
  /**
   * Get the width of the region.
   */
  public final int width()
  {
    return maxX - minX + 1;
  }
 /*
  *  Is a point within the radius of another point on both axes?
  */
  private static boolean isNear(final int x1, final int y1,
                                final int x2, final int y2,
                                final int radius)
  {
    if (Math.abs(x1 - x2) > radius || Math.abs(y1 - y2) > radius)
      return false;
    else
      return true;
  }
  /**
   *  Add a point to a set (adjust the min and max x/y appropriately).
   *  The [x1..x2] points are assumed to be on a single line (no jagged
   *  edge appears in this line), but can be more than one pixel long.
   */
  public final void addPoint(final int x1, final int x2, final int y)
  {
    /*
     *  First initialization.
     */
    if (pixelCount == 0)
      {
        // All extremes start at the midpoint of the first span, so the checks below then widen
        // them by the span's real ends.
        upperLeftX = lowerRightX = lowerLeftX = upperRightX =
        minX = maxX = bottomX = topX = (x1 + x2) / 2;
        upperLeftY = lowerRightY = lowerLeftY = upperRightY =
        minY = maxY = leftY = rightY = y;
      }
    /*
     *  Check the upper and lower.
     */
    if (y < minY)
      {
        minY = y;
        topX = (x1 + x2) / 2;
      }
    if (y > maxY)
      {
        maxY = y;
        bottomX = (x1 + x2) / 2;
      }
    /*
     *  Check the left and right.
     */
    if (x1 < minX)
      {
        minX = x1;
        leftY = y;
      }
    if (x2 > maxX)
      {
        maxX = x2;
        rightY = y;
      }
    /*
     *  Check upper left and lower right.
     */
    if (x1 + y <= upperLeftX + upperLeftY)
      {
        upperLeftX = x1;
        upperLeftY = y;
      }
    if (x2 + y >= lowerRightX + lowerRightY)
      {
        lowerRightX = x2;
        lowerRightY = y;
      }
    /*
     *  Check upper right and lower left.
     */
    if (x1 - y <= upperRightX - upperRightY)
      {
        upperRightX = x1;
        upperRightY = y;
      }
    if (x2 - y >= lowerLeftX - lowerLeftY)
      {
        lowerLeftX = x2;
        lowerLeftY = y;
      }
    /*
     *  Increase the pixel count.
     */
    pixelCount += x2 - x1 + 1;
    segmentCount++;
  }
  /**
   * Merge another region into this one.
   */
  public final void merge(final RegionOfInterest parent)
  {
    /*
     *  Check upper and lower.
     */
    if (parent.minY < minY)
      {
        topX = parent.topX;
        minY = parent.minY;
      }
    if (parent.maxY > maxY)
      {
        bottomX = parent.bottomX;
        maxY = parent.maxY;
      }
    /*
     *  Check left and right.
     */
    if (parent.minX < minX)
      {
        minX = parent.minX;
        leftY = parent.leftY;
      }
    if (parent.maxX > maxX)
      {
        maxX = parent.maxX;
        rightY = parent.rightY;
      }
    /*
     *  Check upper left and lower right.
     */
    if (parent.upperLeftX + parent.upperLeftY < upperLeftX + upperLeftY)
      {
        upperLeftX = parent.upperLeftX;
        upperLeftY = parent.upperLeftY;
      }
    if (parent.lowerRightX + parent.lowerRightY >
        lowerRightX + lowerRightY)
      {
        lowerRightX = parent.lowerRightX;
        lowerRightY = parent.lowerRightY;
      }
    /*
     *  Check upper right and lower left.
     */
    if (parent.upperRightX - parent.upperRightY < upperRightX - upperRightY)
      {
        upperRightX = parent.upperRightX;
        upperRightY = parent.upperRightY;
      }
    if (parent.lowerLeftX - parent.lowerLeftY > lowerLeftX - lowerLeftY)
      {
        lowerLeftX = parent.lowerLeftX;
        lowerLeftY = parent.lowerLeftY;
      }
    /*
     *  Merge in the ranges.
     */
    if (parent.rowRanges != null)
      {
        if (rowRanges == null)
          rowRanges = parent.rowRanges;
        else
          rowRanges.addAll(parent.rowRanges);
      }
    if (parent.colRanges != null)
      {
        if (colRanges == null)
          colRanges = parent.colRanges;
        else
          colRanges.addAll(parent.colRanges);
      }
    /*
     *  Make sure to update the number of pixels.
     */
    pixelCount += parent.pixelCount;
  }
  /*
   *  Add a range to this region.
   */
  public final void addXRange(final int x1, final int x2)
  {
    if (rowRanges == null)
      rowRanges = new ObjectList();
    // Stored as start, end pairs; Collider reads them two at a time.
    rowRanges.add(new Integer(x1));
    rowRanges.add(new Integer(x2));
  }
  /*
   *  Add a y range.
   */
  public final void addYRange(final int y1, final int y2)
  {
    if (colRanges == null)
      colRanges = new ObjectList();
    colRanges.add(new Integer(y1));
    colRanges.add(new Integer(y2));
  }
  /**
   * Add a connected area as a neighbor of this one.
   */
  public final void addChild(final RegionOfInterest child)
  {
    if (children == null)
      children = new ObjectList();
    children.add(child);
  }
  /**
   *  Does the item have children?
   */
  public final boolean hasChildren()
  {
    if (children != null)
      return true;
    else
      return false;
  }
  /**
   * Get an iterator of children (RegionOfInterests) over the
   * connected regions of this region.
   */
  public final EnumerationIterator childIterator()
  {
    // Throws when no child was added; check hasChildren first.
    return children.iterator();
  }
  /**
   *  Fit a shape to the data.
   */
  public final boolean fitShape(final int type, final ObjectList results)
  {
    int minPixels, minSide, minDensity, maxDensity;
    double maxAspect;
    boolean allow = true;
    CyclicPointSet shapes[] = new CyclicPointSet[2];
    /*
     *  Initialize the allowed size and density for regions.
     */
    if (type == 5)
      {
        /*
         *  These regions need at least 80 pixels.
         */
        minPixels = 80;
        minSide = 20;
        minDensity = 10;
        maxDensity = 85;
        maxAspect = 5.0;
      }
    else
      {
        minPixels = 36;
        minSide = 10;
        minDensity = 20;
        maxDensity = 70;
        maxAspect = 1.3;
      }
    /*
     *  Verify that this region is the right size and type to be
     *  a candidate.
     */
    int width = maxX - minX + 1;
    int height = maxY - minY + 1;
    // Gates run in order: pixel count, minimum side, size cap for type 17, aspect ratio, then fill
    // density in percent.
    if (pixelCount < minPixels)
      allow = false;
    else if (width < minSide || height < minSide)
      allow = false;
    else if (type == 17 &&
             (pixelCount > 60000 || width > 350 || height > 350))
      allow = false;
    else if ((double) Math.max(width, height) /
             (double) Math.min(width, height) > maxAspect)
      allow = false;
    /*
     *  Validate the density of the data; ensure that the distribution
     *  in the area is neither too sparse nor too dense.
     */
    else
      {
        // Percent of the bounding box filled: 900 pixels in a 30 by 40 box gives 75.
        final int density = (pixelCount * 100) / (width * height);
        if (density < minDensity)
          allow = false;
        else if (density > maxDensity)
          allow = false;
      }
    /*
     *  If it does look promising....
     */
    if (allow)
      {
        /*
         *  Calculate the aspect ratios between the side extremes.
         */
        final double ratio1 = ratio(topX, minY, maxX, rightY);
        final double ratio2 = ratio(maxX, rightY, bottomX, maxY);
        final double ratio3 = ratio(bottomX, maxY, minX, leftY);
        final double ratio4 = ratio(minX, leftY, topX, minY);
        /*
         *  Same thing for the corners.
         */
        final double ratio5 = ratio(upperLeftX, upperLeftY,
                                    lowerLeftX, lowerLeftY);
        final double ratio6 = ratio(lowerLeftX, lowerLeftY,
                                    lowerRightX, lowerRightY);
        final double ratio7 = ratio(lowerRightX, lowerRightY,
                                    upperRightX, upperRightY);
        final double ratio8 = ratio(upperRightX, upperRightY,
                                    upperLeftX, upperLeftY);
        /*
         *  How far a bounding box corner may be from a diagonal
         *  extreme and still count as near.
         */
        final int bound = 1 + Math.max(maxX - minX, maxY - minY) / 8;
        /*
         *  Count the bounding box corners that are close to the
         *  diagonal extremes.
         */
        int bestType;
        int bestIndex;
        bestIndex = 0;
        int dx1, dy1, dx2, dy2;
        int corners = 0;
        if (isNear(minX, minY, upperLeftX, upperLeftY, bound))
          corners++;
        // Corners are paired with the diagonal extremes as named here, following the x - y
        // tracking in addPoint.
        if (isNear(maxX, minY, lowerLeftX, lowerLeftY, bound))
          corners++;
        if (isNear(maxX, maxY, lowerRightX, lowerRightY, bound))
          corners++;
        if (isNear(minX, maxY, upperRightX, upperRightY, bound))
          corners++;
        /*
         *  If three or more corners are near, we are dealing with a
         *  set of rectilinear points; use the longer diagonal axis.
         */
        if (corners >= 3)
          {
            dx1 = lowerLeftX - upperRightX;
            dy1 = lowerLeftY - upperRightY;
            // bestType holds the squared length of the chosen axis and later scales the right
            // angle test.
            bestType = dx1 * dx1 + dy1 * dy1;
            bestIndex = 2;
            dx2 = upperLeftX - lowerRightX;
            dy2 = upperLeftY - lowerRightY;
            int type2 = dx2 * dx2 + dy2 * dy2;
            if (type2 > bestType)
              {
                bestIndex = 3;
                bestType = type2;
              }
          }
        /*
         *  Otherwise, classify the region by the ratios between its
         *  extreme points.
         */
        else
          {
            corners = 0;
            if (ratio1 > 0.5) corners++;
            if (ratio2 > 0.5) corners++;
            if (ratio3 > 0.5) corners++;
            if (ratio4 > 0.5) corners++;
            int corners2 = 0;
            if (ratio5 < 0.5) corners2++;
            if (ratio6 < 0.5) corners2++;
            if (ratio7 < 0.5) corners2++;
            if (ratio8 < 0.5) corners2++;
            /*
             *  Use the longer axis through the side extremes.
             */
            if (corners >= 3)
              {
                dx1 = minX - maxX;
                dy1 = leftY - rightY;
                bestType = dx1 * dx1 + dy1 * dy1;
                bestIndex = 0;
                dx2 = topX - bottomX;
                dy2 = minY - maxY;
                int type2 = dx2 * dx2 + dy2 * dy2;
                if (type2 > bestType)
                  {
                    bestType = type2;
                    bestIndex = 1;
                  }
              }
            else if (corners2 >= 3)
              {
                dx1 = lowerLeftX - upperRightX;
                dy1 = lowerLeftY - upperRightY;
                bestType = dx1 * dx1 + dy1 * dy1;
                bestIndex = 2;
                dx2 = upperLeftX - lowerRightX;
                dy2 = upperLeftY - lowerRightY;
                int type2 = dx2 * dx2 + dy2 * dy2;
                if (type2 > bestType)
                  {
                    bestType = type2;
                    bestIndex = 3;
                  }
              }
           /*
            *  If we can't classify it, use the longest of all four axes.
            */
            else
              {
                dx1 = minX - maxX;
                dy1 = leftY - rightY;
                bestType = dx1 * dx1 + dy1 * dy1;
                bestIndex = 0;
                dx2 = topX - bottomX;
                dy2 = minY - maxY;
                int type2 = dx2 * dx2 + dy2 * dy2;
                if (type2 > bestType)
                  {
                    bestType = type2;
                    bestIndex = 1;
                  }
                final int dx3 = lowerLeftX - upperRightX;
                final int dy3 = lowerLeftY - upperRightY;
                int type3 = dx3 * dx3 + dy3 * dy3;
                if (type3 > bestType)
                  {
                    bestType = type3;
                    bestIndex = 2;
                  }
                final int dx4 = upperLeftX - lowerRightX;
                final int dy4 = upperLeftY - lowerRightY;
                int type4 = dx4 * dx4 + dy4 * dy4;
                if (type4 > bestType)
                  {
                    bestType = type4;
                    bestIndex = 3;
                  }
              }
          }
        /*
         *  We now know the longest axis of a region.  We attempt to
         *  verify that we have bounded the item by checking that the
         *  angle at each of the two remaining points is nearly 90
         *  degrees and that the two sides meeting there have an
         *  acceptable length ratio.
         *
         *  Pick the axis end points and the two remaining points.
         */
        int tempX1, tempY1, tempX2, tempY2;
        int tempX3, tempY3, tempX4, tempY4;
        // Index 0 and 1 are the horizontal and vertical axes through side extremes, 2 and 3 the
        // two diagonals; points 3 and 4 are the extremes off the chosen axis.
        if (bestIndex == 0)
          {
            tempX1 = minX;
            tempY1 = leftY;
            tempX2 = maxX;
            tempY2 = rightY;
            tempX3 = topX;
            tempY3 = minY;
            tempX4 = bottomX;
            tempY4 = maxY;
          }
        else if (bestIndex == 1)
          {
            tempX1 = topX;
            tempY1 = minY;
            tempX2 = bottomX;
            tempY2 = maxY;
            tempX3 = maxX;
            tempY3 = rightY;
            tempX4 = minX;
            tempY4 = leftY;
          }
        else if (bestIndex == 2)
          {
            tempX1 = lowerLeftX;
            tempY1 = lowerLeftY;
            tempX2 = upperRightX;
            tempY2 = upperRightY;
            tempX3 = lowerRightX;
            tempY3 = lowerRightY;
            tempX4 = upperLeftX;
            tempY4 = upperLeftY;
          }
        else
          {
            tempX1 = upperLeftX;
            tempY1 = upperLeftY;
            tempX2 = lowerRightX;
            tempY2 = lowerRightY;
            tempX3 = lowerLeftX;
            tempY3 = lowerLeftY;
            tempX4 = upperRightX;
            tempY4 = upperRightY;
          }
        /*
         *  Calculate the absolute dot product of the two vectors.
         *  It should be near to zero if the lines are at right angles
         *  to each other.
         */
        final int vx1 = tempX4 - tempX1;
        final int vy1 = tempY4 - tempY1;
        final int vx2 = tempX4 - tempX2;
        final int vy2 = tempY4 - tempY2;
        // Vectors from point 4 to each axis end; a right angle at point 4 makes this zero.
        final int dot = Math.abs(vx1 * vx2 + vy1 * vy2);
        int shapesSize = 0;
        /*
         *  The dot product must be small compared to the squared
         *  length of the longest axis to be considered a near miss.
         */
        int epsilon = type == 5 ?
                                5 * 5 : 3 * 3;
        if (dot < bestType / epsilon)
          {
            final double view1 = Math.sqrt(vx1 * vx1 + vy1 * vy1);
            final double view2 = Math.sqrt(vx2 * vx2 + vy2 * vy2);
            final double view = Math.max(view1, view2) / Math.min(view1, view2);
            // Only types 5 and 17 can pass; type 5 accepts near-square sides or sides 1.7 to 4.8
            // apart, type 17 only up to 1.5.
            if ((type == 5 &&
                 (view <= 1.3 ||
                  (view >= 1.7 && view <= 4.8))) ||
                (type == 17 &&
                 view <= 1.5))
              {
                final int px[] = new int[4];
                final int py[] = new int[4];
                px[0] = tempX1;
                py[0] = tempY1;
                px[2] = tempX2;
                py[2] = tempY2;
                px[3] = tempX4;
                py[3] = tempY4;
                // The fourth corner completes a parallelogram from the other three: point 1
                // mirrors point 3 across the axis midpoint.
                px[1] = px[0] + px[2] - px[3];
                py[1] = py[0] + py[2] - py[3];
                // straight is set by either fit and never cleared here, so an earlier true stays.
                if (view < 1.5) straight = true;
                shapes[shapesSize] = new CyclicPointSet(px, py, 4);
                shapesSize++;
              }
          }
        /*
         *  We now examine the other corner -- but this time, we are going
         *  to select the following three points that represent the
         *  other three corners of a region.
         */
        final int wx1 = tempX3 - tempX1;
        final int wx2 = tempX3 - tempX2;
        final int wy1 = tempY3 - tempY1;
        final int wy2 = tempY3 - tempY2;
        if (Math.abs(wx1 * wx2 + wy1 * wy2) < bestType / epsilon)
          {
            final double ab1 = Math.sqrt(wx1 * wx1 + wy1 * wy1);
            final double ab2 = Math.sqrt(wx2 * wx2 + wy2 * wy2);
            final double ab = Math.max(ab1, ab2) / Math.min(ab1, ab2);
            if ((type == 5 &&
                 (ab <= 1.3 ||
                  (ab >= 1.7 &&
                   ab <= 4.8))) ||
                (type == 17 &&
                 ab <= 1.5))
              {
                /*
                 *  Construct an array of points.
                 */
                final int[] px = new int[4];
                final int[] py = new int[4];
                px[0] = tempX1;
                py[0] = tempY1;
                px[2] = tempX2;
                py[2] = tempY2;
                px[1] = tempX3;
                py[1] = tempY3;
                px[3] = px[0] + px[2] - px[1];
                py[3] = py[0] + py[2] - py[1];
                if (ab < 1.5) straight = true;
                // Stored at index 0 when the first fit failed, so shapes[0] is always the first
                // surviving shape.
                shapes[shapesSize] = new CyclicPointSet(px, py, 4);
                /*
                 *  If the polygons are the same, then one may
                 *  be discarded.
                 */
                if (shapes[0].equals(shapes[1]))
                  shapes[1] = null;
              }
          }
        /*
         *  If we have not identified any shapes, then give up.
         */
        if (shapes[0] == null)
          allow = false;
        /*
         *  Record this region with its first shape.
         */
        if (shapes[0] != null)
          {
            this.shape = shapes[0];
            synchronized (results)
              {
                results.add(this);
              }
          }
        if (shapes[1] != null)
          {
            /*
             *  A second shape gets its own region.
             */
            final RegionOfInterest sa = new RegionOfInterest(image);
            sa.straight = straight;
            // The second region copies only the count, straightness and shape; bounds and ranges
            // stay at their defaults.
            sa.pixelCount = pixelCount;
            sa.shape = shapes[1];
            synchronized (results)
              {
                results.add(sa);
              }
          }
      }
    return allow;
  }
  /**
   *  A string representation of the region.
   */
  public final String toString()
  {
    final StringBuffer buffer = new StringBuffer();
    buffer.append("ROI: pixelCount = ");
    buffer.append(pixelCount);
    buffer.append(" ");
    buffer.append("\t(");
    buffer.append(minX);
    buffer.append(", ");
    buffer.append(minY);
    buffer.append(")\t(");
    buffer.append(maxX);
    buffer.append(", ");
    buffer.append(maxY);
    buffer.append(")");
    return buffer.toString();
  }
}
