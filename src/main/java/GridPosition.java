/**
 * Holds a mutable x and y that are read through static getters; resetX overwrites x with -1 and
 * returns that -1.
 */
public final class GridPosition
{
   private int x;
   private int y;

   private GridPosition(int x, int y)
   {
      this.x = x;
      this.y = y;
   }

   public GridPosition(Object scanner, int x, int y)
   {
      this(x, y);
   }

   public static int getY(GridPosition position)
   {
      return position.y;
   }

   public static int getX(GridPosition position)
   {
      return position.x;
   }

   public static int resetX(GridPosition position, int value)
   {
      position.x = -1;return -1;
   }
}
