/*
 *  A collider groups together local edges in an edge map to create
 *  connected edges so that rectangles can be constructed.
 *  The collider works on a pair of rows at a time.
 */
public final class Collider
{
  /**
   * Width of both per-row lookup arrays; every start and end stored in a region's ranges must lie
   * in 0..columns-1 or the fill loops throw.
   */
  private int columns;
  private ObjectList     rows;
  /*
   *  Initialize one region list per row.
   */
  public Collider(final int rows, final int columns)
  {
    this.columns = columns;
    // Holds one ObjectList of RegionOfInterest per row, indexed by row number; addRegion throws
    // for a row outside 0..rows-1.
    this.rows = new ObjectList();
    for (int i = 0; i < rows; i++)
      this.rows.add(new ObjectList());
  }
  /*
   *  Add a region to one row.
   */
  public synchronized final void addRegion(final int row, 
                                           final RegionOfInterest region)
  {
    ((ObjectList) rows.get(row)).add(region);
  }
  /*
   *  Attempt to find connected regions.
   */
  public final void collide(final int type, final ObjectList tlcs)
  {
    // With fewer than two rows the pair loop never runs, no region is fitted and only the empty
    // group list is walked.
    final int num_rows = rows.size();
    // regions1[c] and regions2[c] name the region covering column c in the upper and lower row of
    // the current pair, or null when none does.
    final RegionOfInterest regions1[] = new RegionOfInterest[columns];
    final RegionOfInterest regions2[] = new RegionOfInterest[columns];
    RegionOfInterest last1;
    RegionOfInterest last2;
    ObjectList ranges1;
    ObjectList ranges2;
    ObjectList groups = new ObjectList();
    RegionOfInterest reg1;
    RegionOfInterest reg2;
    int start;
    int end;
    /*
     *  Now, for each pair of rows, create the entire width of colliding
     *  regions.
     */
    for (int j = 0; j < num_rows - 1; j++)
      {
        /*
         *  Clear out the old regions.
         */
        if (j != 0)
          {
            // The arrays start out null in Java, so clearing is needed only from the second pair
            // on; without it spans of an earlier pair would link regions that do not touch.
            ArrayUtils.clear(regions1, null);
            ArrayUtils.clear(regions2, null);
          }
        /*
         *  Fill in all of the spans of the regions in both rows.
         */
        for (EnumerationIterator i = ((ObjectList) rows.get(j)).iterator(); i.hasNext();)
          {
            reg1 = (RegionOfInterest) i.next();
            // The upper row is filled from colRanges (runs on its band's last line) while the
            // lower row below is filled from rowRanges (runs on its band's first line); ranges are
            // flat lists read as start, end pairs, so an odd count throws.
            if ((ranges1 = reg1.colRanges) != null)
              for (EnumerationIterator k = ranges1.iterator(); k.hasNext();)
                {
                  start = ((Integer) k.next()).intValue();
                  end = ((Integer) k.next()).intValue();
                  // Both ends are inclusive: a pair 3, 5 marks columns 3, 4 and 5.
                  for (int k1 = start; k1 <= end; k1++)
                    regions1[k1] = reg1;
                }
          }
        for (EnumerationIterator i = ((ObjectList) rows.get(j + 1)).iterator(); i.hasNext();)
          {
            reg2 = (RegionOfInterest) i.next();
            if ((ranges2 = reg2.rowRanges) != null)
              for (EnumerationIterator k = ranges2.iterator(); k.hasNext();)
                {
                  start = ((Integer) k.next()).intValue();
                  end = ((Integer) k.next()).intValue();
                  for (int k1 = start; k1 <= end; k1++)
                    regions2[k1] = reg2;
                }
          }
        /*
         *  Now, in order to merge the edges, we iterate over the
         *  width of the image.
         */
        last1 = null;
        // last1 and last2 hold the pair seen at the previous column, so a run of columns with the
        // same two regions is linked only once.
        last2 = null;
        for (int i = 0; i < columns; i++)
          if (regions1[i] != null && regions2[i] != null)
            if (regions1[i] != last1 || regions2[i] != last2)
              {
                last1 = regions1[i];
                last2 = regions2[i];
                ObjectList pair1 = null;
                ObjectList pair2 = null;
                EnumerationIterator iter = groups.iterator();
                while (iter.hasNext())
                  {
                    // Groups persist across row pairs, so a region already linked in an earlier
                    // pair is found here and its group grows instead of being duplicated.
                    final ObjectList pair = (ObjectList) iter.next();
                    if (pair.contains(last1)) pair1 = pair;
                    if (pair.contains(last2)) pair2 = pair;
                    // Stopping early is sound because a region belongs to at most one group;
                    // joining two groups below removes the absorbed one.
                    if (pair1 != null && pair2 != null) break;
                  }
                /*
                 *  Start a new group, extend a group or join two groups.
                 */
                if (pair1 == null && pair2 == null)
                  {
                    pair1 = new ObjectList();
                    pair1.add(last1);
                    pair1.add(last2);
                    groups.add(pair1);
                  }
                else if (pair1 != pair2)
                  {
                    // One side already grouped: the other region joins that group. Both grouped in
                    // different groups: they fuse. Both in the same group needs nothing.
                    if (pair1 == null)
                      pair2.add(last1);
                    else if (pair2 == null)
                      pair1.add(last2);
                    else
                      {
                        pair1.addAll(pair2);
                        groups.remove(pair2);
                      }
                  }
              }
        /*
         *  Fit a shape to every region of the two rows that is not
         *  part of any group.
         */
        last1 = null;
        // Reset so the first region of each row is tested again; a region in each row is fitted
        // once per pair at most.
        last2 = null;
        for (int i = 0; i < columns; i++)
          {
            if (regions1[i] != null && regions1[i] != last1)
              {
                last1 = regions1[i];
                boolean found = false;
                for (EnumerationIterator iter = groups.iterator(); iter.hasNext();)
                  {
                    // Membership is checked against groups as they stand after this pair, so a
                    // region linked later can have been fitted on its own in an earlier pair as
                    // well.
                    if (((ObjectList) iter.next()).contains(last1))
                      {
                        found = true;
                        break;
                      }
                  }
                if (!found)
                  last1.fitShape(type, tlcs);
              }
            if (regions2[i] != null && regions2[i] != last2)
              {
                last2 = regions2[i];
                boolean found = false;
                for (EnumerationIterator iter = groups.iterator(); iter.hasNext();)
                  {
                    if (((ObjectList) iter.next()).contains(last2))
                      {
                        found = true;
                        break;
                      }
                  }
                if (!found)
                  last2.fitShape(type, tlcs);
              }
          }
      }
    // Each group merges into its first member, which is then fitted once; that member's bounds,
    // ranges and pixel count become the union of the group.
    for (EnumerationIterator i = groups.iterator(); i.hasNext();)
      {
        RegionOfInterest region = null;
        for (EnumerationIterator j = ((ObjectList) i.next()).iterator(); j.hasNext();)
          {
            RegionOfInterest reg = (RegionOfInterest) j.next();
            if (region == null)
              region = reg;
            else
              region.merge(reg);
          }
        // Groups are created with two members, so region is never null here.
        region.fitShape(type, tlcs);
      }
  }
  public final String toString()
  {
    StringBuffer buf = new StringBuffer("Collider:");
    return new String(buf);
  }
}
