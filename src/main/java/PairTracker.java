/**
 * Tracks the last two positions of a walk that moves upward when reversed and downward otherwise.
 * predict returns current when the two positions are adjacent in that direction, and previous
 * otherwise.
 */
public final class PairTracker
{
   private int previous;
   private int current;
   private boolean reversed;

   /**
    * Seeds an adjacent pair one and two steps from startingOffset, so predict at first returns
    * startingOffset plus or minus 1.
    */
   public PairTracker(int startingOffset, boolean reverse)
   {
      if (reverse)
      {
         previous = (startingOffset - 2);
         current = (startingOffset - 1);
      }
      else
      {
         previous = (startingOffset + 2);
         current = (startingOffset + 1);
      }
      reversed = reverse;
   }

   /**
    * Reversed from 10, the pair starts as 8,9. advance(12) gives 9,12 and predict returns 9;
    * advance(13) then gives 12,13 and predict returns 13.
    */
   public final void advance(int nextPosition)
   {
      if (reversed)
      {
         if ((nextPosition == current + 1) || (current == previous + 1))
            previous = current;
         current = nextPosition;
      }
      else
      {
         if ((nextPosition == current - 1) || (current == previous - 1))
            previous = current;
         current = nextPosition;
      }
   }

   public final int predict()
   {
      if (reversed)
      {
         if (current == previous + 1)
            return current;
         return previous;
      }
      if (current == previous - 1)
         return current;
      return previous;
   }
}
