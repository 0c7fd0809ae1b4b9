/**
 * Runs one matchPattern call on a ScanState as a Computation, passing both edge trackers and an
 * output array. The array takes only the length of inPoints, whose contents are not read, and is
 * allocated only for the two modes tested in the constructor; otherwise null is passed. compute
 * returns null.
 */
public final class PairMatchTask
    implements Computation
{    
    // data    
    private ScanState dec;
    private EdgeTracker horizontalEdges;
    private EdgeTracker verticalEdges;
    private int [] outPoints;


    // construct
    public PairMatchTask(ScanState state, EdgeTracker horizontalEdges, EdgeTracker verticalEdges, int[] inPoints)
    {
        dec = state;
        this.horizontalEdges = horizontalEdges;
        this.verticalEdges = verticalEdges;

        // output points are only kept for modes 26 and 10
        if (dec.getMode() != 26 &&
            dec.getMode() != 10)
        {
            outPoints = null;
        }
        else {
            outPoints = new int [inPoints.length];
        }
    }


    
    public final Object compute()
    {
        dec.matchPattern(0, outPoints, horizontalEdges, verticalEdges, null, null);
        return null;
    }


} // end of class PairMatchTask
