/**
 * Labels connected runs of zero-valued cells in the lines from startRow up to endRow, using an
 * evaluator chosen by mode. Each line is kept as a flat list of triples (run start,
 * RegionOfInterest, run end). mergeRow carries regions from one line into the next and links
 * regions that share a run, while scanRow opens new regions. Gaps between known runs are scanned
 * only every stride lines, and the runs found there are traced upward. compute then joins linked
 * regions and either fits each one into outputList or passes it to callback.
 */
public final class ComponentLabeler implements Computation
{
   private int rowCount;
   private int columnCount;
   private int startRow;
   private int endRow;
   private int slotIndex;
   private Collider callback;
   private int mode;
   private ObjectList outputList;
   private Placeholder nodePool;
   private int stride;
   private ObjectList nodes;
   private ValueFunction evaluator;
   private HistogramThreshold slot;
   private ObjectList tempRanges = new ObjectList();
   private ObjectList mergedRanges = new ObjectList();
   private ObjectList nextRanges = new ObjectList();

   public ComponentLabeler(int rowCount, int columnCount, int startRow, int endRow, BitMatrix matrix, int bound, int slotIndex, Collider callback, HistogramThreshold[] slots, int mode, ObjectList outputList, Placeholder nodePool)
   {
      this.rowCount = rowCount;
      this.columnCount = columnCount;
      this.startRow = startRow;
      this.endRow = endRow;
      this.slotIndex = slotIndex;
      this.callback = callback;
      this.mode = mode;
      this.outputList = outputList;
      this.nodePool = nodePool;
      // When slots is given, the new threshold is also stored at slots[slotIndex], so the caller
      // shares the same object that the evaluator is built with.
      if (slots != null)
         slot = (slots[slotIndex] = new HistogramThreshold());

      // Modes 17 and 24 use HistogramBinarizer and halve the stride in compute; every other mode
      // uses LinearEvaluator.
      if ((mode == 17) || (mode == 24))
         evaluator = new HistogramBinarizer(matrix, bound, slot);
      else
         evaluator = new LinearEvaluator(matrix, bound, slot);
   }

   public final Object compute()
   {
      // With stride 20, gaps are scanned on lines divisible by 20 and on the last line; modes 17
      // and 24 use 10 instead.
      stride = 20;
      if ((mode == 17) || (mode == 24))
         stride /= 2;
      ObjectList prevRanges = new ObjectList();
      ObjectList curRanges = new ObjectList();
      nodes = new ObjectList();
      // The first line is scanned in full, so every run on it opens its own region.
      scanRow(0, rowCount - 1, startRow, curRanges);
      for (int r = startRow + 1; r < endRow; r++)
      {
         // Two lists are reused: the older one is emptied and becomes the output for line r.
         ObjectList swap = prevRanges;
         prevRanges = curRanges;
         curRanges = swap;
         swap.clear();
         mergeRow(r, prevRanges, curRanges);
         // every stride rows, scan the gaps between known runs and trace new runs back upwards
         if ((r % stride == 0) || (r == endRow - 1))
         {
            ObjectList ranges = curRanges;
            int row = r;
            ComponentLabeler labeler = this;
            labeler.mergedRanges.clear();
            labeler.nextRanges.clear();
            // With ranges (3,A,5) and (9,B,12) and rowCount 16, count is 2 and k runs from 0 to 2,
            // scanning the gaps 0 to 2, 6 to 8 and 13 to 15.
            int count = ranges.size() / 3;
            for (int k = 0; k <= count; k++)
            {
               int start;
               if (k == 0)
                  start = 0;
               else
                  start = ((Integer)ranges.get((k - 1) * 3 + 2)).intValue() + 1;
               int end;
               if (k < count)
                  end = ((Integer)ranges.get(k * 3)).intValue() - 1;
               else
                  end = labeler.rowCount - 1;
               if (start <= end)
               {
                  labeler.tempRanges.clear();
                  labeler.scanRow(start, end, row, labeler.tempRanges);
                  for (int j = 0; j < labeler.tempRanges.size(); j++)
                  {
                     labeler.mergedRanges.add(labeler.tempRanges.get(j));
                     labeler.nextRanges.add(labeler.tempRanges.get(j));
                  }
               }
               // Each existing triple is copied after the gap to its left, so mergedRanges stays
               // ordered by column.
               if (k < count)
               {
                  labeler.mergedRanges.add(ranges.get(k * 3));
                  labeler.mergedRanges.add(ranges.get(k * 3 + 1));
                  labeler.mergedRanges.add(ranges.get(k * 3 + 2));
               }
            }

            ranges.clear();
            for (int k = 0; k < labeler.mergedRanges.size(); k++)
               ranges.add(labeler.mergedRanges.get(k));
            labeler.tempRanges.clear();
            for (int k = row - 1; k > row - labeler.stride; k--)
            {
               ObjectList swapTemp = labeler.tempRanges;
               labeler.tempRanges = labeler.nextRanges;
               labeler.nextRanges = swapTemp;
               labeler.nextRanges.clear();
               int merged = labeler.mergeRow(k, labeler.tempRanges, labeler.nextRanges);
               if (merged == 0)
                  break;
            }

         }
      }

      EnumerationIterator it = nodes.iterator();
      while (it.hasNext())
      {
         RegionOfInterest region = (RegionOfInterest)it.next();
         if (region.hasChildren())
            ;
      }

      // Each node not yet merged becomes a representative and absorbs every region reachable
      // through child links, so each linked group appears once in nodes.
      ObjectList nodesList = nodes;
      ComponentLabeler labeler = this;
      ObjectList merged = new ObjectList();
      EnumerationIterator it1 = nodesList.iterator();
      while (it1.hasNext())
      {
         RegionOfInterest region;
         if (!(region = (RegionOfInterest)it1.next()).merged)
         {
            region.merged = true;
            merged.add(region);
            labeler.markReachable(region, region);
         }
      }

      nodes = merged;
      it = nodes.iterator();
      while (it.hasNext())
      {
         RegionOfInterest region;
         // Regions with neither rowRanges nor colRanges are fitted into outputList using mode; the
         // rest are handed to callback under slotIndex.
         if (((region = (RegionOfInterest)it.next()).rowRanges == null) && (region.colRanges == null))
            region.fitShape(mode, outputList);
         else
            callback.addRegion(slotIndex, region);
      }

      // Results are delivered only through outputList and callback.
      return null;
   }

   /**
    * Depth-first walk: each child is flagged before recursing, so a child reached along two paths
    * is merged only once.
    */
   private void markReachable(RegionOfInterest region, RegionOfInterest from)
   {
      if (!from.hasChildren())
         return;
      EnumerationIterator it = from.childIterator();
      while (it.hasNext())
      {
         RegionOfInterest child;
         if (!(child = (RegionOfInterest)it.next()).merged)
         {
            child.merged = true;
            region.merge(child);
            markReachable(region, child);
         }
      }
   }

   /**
    * Appends a triple to out for each run of zero cells between from and to, opening a region for
    * each run. state starts at 1, so a 0 at from opens a run at once. For the values 1,0,0,1,0
    * over 0 to 4, it adds (1,A,2) and then (4,B,4), the second closed after the loop.
    */
   private void scanRow(int from, int to, int row, ObjectList out)
   {
      int state = 1;
      int value = -1;
      int next = -1;
      RegionOfInterest region = null;

      for (int r = from; r <= to; r++)
      {
         if ((value = evaluator.apply(r, row)) == state)
            continue;
         if (value == 0)
         {
            state = value;
            next = r;
            out.add(new Integer(next));
            region = new RegionOfInterest(nodePool);
            out.add(region);
            nodes.add(region);
            continue;
         }
         state = value;
         out.add(new Integer(r - 1));
         region.addPoint(next, r - 1, row);
         if ((row == startRow) && (row != 0))
            region.addXRange(next, r - 1);
         else if ((row == endRow - 1) && (row != columnCount - 1))
            region.addYRange(next, r - 1);
      }

      if (value == 0)
      {
         out.add(new Integer(to));
         region.addPoint(next, to, row);
         if ((row == startRow) && (row != 0))
            region.addXRange(next, to);
         else if ((row == endRow - 1) && (row != columnCount - 1))
            region.addYRange(next, to);
      }
   }

   /**
    * For each triple of the previous line, in column order, finds the runs on row that overlap its
    * columns and assigns them to its region. Returns the number of cells added.
    */
   private int mergeRow(int row, ObjectList prevRanges, ObjectList nextRanges)
   {
      int count = 0;
      // cursor is the column just past the last run traced on row. It starts at -1, so neither
      // linking branch can be reached while last is still null.
      int cursor = -1;
      RegionOfInterest last = null;
      int n = prevRanges.size() / 3;
      for (int k = 0; k < n; k++)
      {
         int start = ((Integer)prevRanges.get(k * 3)).intValue();
         RegionOfInterest region = (RegionOfInterest)prevRanges.get(k * 3 + 1);
         int end = ((Integer)prevRanges.get(k * 3 + 2)).intValue();
         // A range ending at or before cursor lies wholly under the run just traced, so it only
         // needs linking to last.
         if (cursor < end)
         {
            if (cursor >= start)
            {
               // Links go both ways, so the group is found whichever of the two regions
               // markReachable starts from.
               if (region != last)
               {
                  region.addChild(last);
                  last.addChild(region);
               }
               // Resumes at cursor+1, past the non-zero cell that ended the previous run.
               start = cursor + 1;
            }
            // walk left to the beginning of a run that overlaps the previous range
            cursor = start;
            while (true)
            {
               if ((cursor < 0) || (evaluator.apply(cursor, row) != 0))
                  break;
               cursor--;
            }

            // The loop stops on a zero cell without advancing cursor; otherwise it steps right
            // until it finds a zero cell or passes end.
            while (true)
            {
               if (((cursor >= 0) && (evaluator.apply(cursor, row) == 0)) || (++cursor > end))
               {
                  if (cursor <= end)
                  {
                     nextRanges.add(new Integer(cursor));
                     nextRanges.add(region);
                     int runStart = cursor;
                     while (true)
                     {
                        if ((cursor >= rowCount) || (evaluator.apply(cursor, row) != 0))
                           break;
                        cursor++;
                     }

                     nextRanges.add(new Integer(cursor - 1));
                     region.addPoint(runStart, cursor - 1, row);
                     if ((row == startRow) && (row != 0))
                        region.addXRange(runStart, cursor - 1);
                     else if ((row == endRow - 1) && (row != columnCount - 1))
                        region.addYRange(runStart, cursor - 1);
                     // count adds each run's length; for example, a run from 4 to 7 adds 4.
                     count += cursor - runStart;
                  }
                  // A run reaching end or beyond finishes this range and makes region the one that
                  // later ranges link to; otherwise the search resumes to the right of the run.
                  if (cursor >= end)
                  {
                     last = region;
                     break;
                  }
               }
            }
         }
         else if (region != last)
         {
            region.addChild(last);
            last.addChild(region);
         }
      }

      return count;
   }
}
