/**
 * PDF417 scan state (mode 10). No PDF417 reader exists in this program; a subclass would supply
 * the scan and the edge tracing.
 */
public abstract class Board extends ScanState {
    /**
     * Callers recognise completion by identity, comparing with completionToken() by reference.
     */
    private static final Object COMPLETED = new Object();

    public final int getMode() {
        return 10;
    }

    public abstract void scan(DecodeSink sink, int[] buffer, ProgressListener listener);

    protected abstract boolean traceEdge(EdgeTracker edge, boolean flipped, DecodeSink sink, int[] buffer, boolean across, boolean first, double slope, double intercept, int longEdge, int shortEdge, int begin, int end, int narrow);

    /**
     * Lets code outside subclasses reach the protected traceEdge of a given board.
     */
    public static boolean traceEdge(Board board, EdgeTracker edge, boolean flipped, DecodeSink sink, int[] buffer, boolean across, boolean first, double slope, double intercept, int longEdge, int shortEdge, int begin, int end, int narrow) {
        return board.traceEdge(edge, flipped, sink, buffer, across, first, slope, intercept, longEdge, shortEdge, begin, end, narrow);
    }

    // returned by a placement task whose traces both succeeded
    public static Object completionToken() {
        return COMPLETED;
    }
}
