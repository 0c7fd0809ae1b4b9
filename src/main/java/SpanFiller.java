/*
 *  This class is responsible for filling a set of spans for a single
 *  row or column. Given a row or column, it finds all of the regions
 *  that intersect that span and fills the span between the first and
 *  last pixel of each region's shape.
 */
public final class SpanFiller
{
  /**
   * Each element is cast to ResultFilter, whose boundingRect and corners drive the fills.
   */
  private ObjectList regions;
  /*
   *  Construct a span filler given a set of regions.
   */
  public SpanFiller(final ObjectList regions)
  {
    this.regions = regions;
  }
  /*
   *  Get a set of spans for a row (these pixels are all set to 255).
   */
  public final void fillRow(final int row, final int spans[])
  {
    // Both fill methods only ever write 255 and never clear, so spans accumulate over all regions
    // and over repeated calls.
    ResultFilter filter;
    Rectangle clip;
    /*
     *  Verify which regions intersect the row.
     */
    for (int i = 0; i < regions.size(); i++)
      {
        filter = (ResultFilter) regions.get(i);
        clip = filter.boundingRect;
        // Rows are half-open in the bounds: y up to y + height - 1 is inside.
        if (row >= clip.y && row < clip.y + clip.height)
          {
            Polygon edges = filter.corners;
            // Scans from the left edge of the bounds to the first pixel inside the shape; if none
            // is inside, start ends at x + width.
            int start;
            for (start = clip.x;
                 start < clip.x + clip.width;
                 start++)
              if (edges.contains(start, row))
                break;
            // Scans from the right edge back to the last pixel inside the shape; if none is
            // inside, end ends at x - 1, so the fill below writes nothing.
            int end;
            for (end = clip.x + clip.width - 1; end >= clip.x; end--)
              if (edges.contains(end, row))
                break;
            /*
             *  Make sure that we stay within bounds.
             */
            if (start < 0) start = 0;
            // The fill runs through the last inside pixel; for a shape covering columns 4..9,
            // columns 4..9 become 255.
            if (end >= spans.length) end = spans.length;
            for (; start <= end && start < spans.length; start++)
              spans[start] = 255;
          }
      }
  }
  /*
   *  Get a set of spans for a column (these pixels are all set to 255).
   */
  public final void fillColumn(final int column, final int spans[])
  {
    ResultFilter filter;
    Rectangle clip;
    /*
     *  Verify which regions intersect the column.
     */
    for (int i = 0; i < regions.size(); i++)
      {
        filter = (ResultFilter) regions.get(i);
        clip = filter.boundingRect;
        // Same as fillRow with axes swapped: the scan runs down the column between clip.y and
        // clip.y + height - 1.
        if (column >= clip.x && column < clip.x + clip.width)
          {
            final Polygon edges = filter.corners;
            int start;
            for (start = clip.y;
                 start < clip.y + clip.height;
                 start++)
              if (edges.contains(column, start))
                break;
            int end;
            for (end = clip.y + clip.height - 1; end >= clip.y; end--)
              if (edges.contains(column, end))
                break;
            /*
             *  Make sure that we stay within bounds.
             */
            if (start < 0) start = 0;
            if (end >= spans.length) end = spans.length;
            for (; start <= end && start < spans.length; start++)
              spans[start] = 255;
          }
      }
  }
  /*
   *  Does the edge that the caller provided overlap any of the
   *  regions in this filler?
   */
  public final boolean intersects(final EdgeTracker edge)
  {
    // Returns true on the first region and scan rectangle found to overlap; false when either list
    // is empty.
    for (int i = 0; i < regions.size(); i++)
      {
        final Polygon shape = ((ResultFilter) regions.get(i)).corners;
        for (EnumerationIterator iter = edge.scanList.iterator();
             iter.hasNext();)
          {
            final Rectangle rectangle = (Rectangle) iter.next();
            final Rectangle bounds = shape.getBounds();
            /*
             *  Completely different (no matter what!).
             */
            if (!bounds.intersects(rectangle))
              continue;
            int x1, y1, x2, y2;
            /*
             *  First, find the common area of the two rectangles.
             */
            x1 = Math.max(bounds.x, rectangle.x);
            // Right and bottom edges are exclusive, matching java.awt.Rectangle.
            x2 = Math.min(bounds.x + bounds.width, rectangle.x + rectangle.width);
            y1 = Math.max(bounds.y, rectangle.y);
            y2 = Math.min(bounds.y + bounds.height, rectangle.y + rectangle.height);
            Rectangle overlap;
            // A zero width or height still forms an overlap; only a negative one falls back to an
            // empty rectangle.
            if (x2 - x1 >= 0 && y2 - y1 >= 0)
              overlap = new Rectangle(x1, y1, x2 - x1, y2 - y1);
            else
              overlap = new Rectangle(0, 0, 0, 0);
            /*
             *  Now, start processing the possibilities....
             */
            boolean intersects;
           /*
            *  If the overlap has the same bounds as the shape, then one
            *  intersects the other.
            */
            if (overlap.sameBounds(bounds))
              intersects = true;
           /*
            *  If a corner of the rectangle lies inside the shape,
            *  then we will consider it to have been intersected.
            */
            else if (bounds.contains(rectangle.x, rectangle.y) &&
                     shape.contains(rectangle.x, rectangle.y))
              intersects = true;
            else if (bounds.contains(rectangle.x + rectangle.width,
                                     rectangle.y) &&
                     shape.contains(rectangle.x + rectangle.width, rectangle.y))
              intersects = true;
            else if (bounds.contains(rectangle.x,
                                     rectangle.y + rectangle.height) &&
                     shape.contains(rectangle.x,
                                  rectangle.y + rectangle.height))
              intersects = true;
            else if (bounds.contains(rectangle.x + rectangle.width,
                                     rectangle.y + rectangle.height) &&
                     shape.contains(rectangle.x + rectangle.width,
                                  rectangle.y + rectangle.height))
              intersects = true;
            else
              intersects = false;
            if (intersects == true)
              return true;
          }
      }
    return false;
  }
}
