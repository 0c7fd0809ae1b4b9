/**
 * Traces one EdgeTracker candidate in two passes. From the candidate's slope and estimated width
 * it splits a width along and across the line, adjusts both by the direction (90, 180, 270 or 360)
 * and by flipping, and extends one end of the scan range taken from the line's endpoints.
 * Board.traceEdge runs first along the candidate line, then along its row indicator's line; either
 * failure returns null. On success it keeps the row indicator with the lower gradient, appends the
 * candidate to the shared results list under that list's lock, sets done and returns Board's
 * completion token.
 */
public final class PlacementTask implements Computation {

    private Board placement;
    private EdgeTracker candidate;
    private boolean flipped;
    private DecodeSink scanner;
    private int[] buffer;
    private ObjectList results;
    public boolean done;

    /**
     * buffer is a new zero-filled array of the image's length, passed to both traceEdge calls.
     */
    public PlacementTask(Board place, EdgeTracker tracker, boolean flip, DecodeSink sink, int image[], ObjectList list) {
        placement = place;
        candidate = tracker;
        flipped = flip;
        scanner = sink;
        buffer = new int[image.length];
        results = list;
        done = false;
    }

    public final Object compute() {
        int direction = candidate.direction;
        PointDouble a = candidate.line.start;
        PointDouble b = candidate.line.end;
        double ab = candidate.gradient;
        double rn = candidate.intercept;
        int narrow = candidate.estimateWidth();

        // A flipped candidate uses 17/18 of the width, e.g. 36 becomes 34.
        int front = narrow;
        if (flipped)
            front = narrow * 17 / 18;

        // ab is the slope, so 1/sqrt(ab^2+1) is cos and ab/sqrt(ab^2+1) is sin of the line angle.
        double norm2 = ab * ab + 1.0;
        double norm = Math.sqrt(norm2);
        double sin = ab / norm;
        double cos = 1.0 / norm;

        // Splits front by the line angle: longEdge = front*cos^2, shortEdge = front*cos*sin. With
        // slope 0.75, cos 0.8 and sin 0.6, front 50 gives 32 and 24.
        int longEdge = (int) (front * cos * cos);
        int shortEdge = (int) (front * cos * sin);
        boolean across = true;

        // 180 and 360 switch to the x-based range with the two parts swapped and one negated, e.g.
        // 180 turns long 32, short 24 into long -24, short 32; 90 and 270 negate one part, and any
        // other direction leaves both as computed.
        switch (direction) {
        case 90: shortEdge = -shortEdge; break;
        case 180: { across = false; int tmp = longEdge; longEdge = -shortEdge; shortEdge = tmp; break; }
        case 270: longEdge = -longEdge; narrow = -narrow; break;
        case 360: { across = false; int tmp = longEdge; longEdge = shortEdge; shortEdge = -tmp; narrow = -narrow; break; }
        }

        // Negating again means a flipped 270 or 360 candidate ends with a positive narrow.
        if (flipped)
            narrow = -narrow;

        int beginIdx = 0;
        int endIdx = 0;
        // The range comes from endpoint y values when across, else x values, and one end moves by
        // shortEdge or longEdge. Example: direction 90, slope 0.75, not flipped, a.y 100, b.y 300:
        // shortEdge is -24, so beginIdx becomes 76 and endIdx stays 300.
        if (across) {
            beginIdx = (int) a.y;   
            endIdx = (int) b.y;    
            if (direction == 90) {
                if (ab > 0) {
                    if (!flipped)
                        beginIdx += shortEdge; 
                    else
                        endIdx -= shortEdge;   
                } else {
                    if (!flipped)
                        endIdx += shortEdge;   
                    else
                        beginIdx -= shortEdge; 
                }
            } else {
                if (ab > 0) {
                    if (!flipped)
                        endIdx += shortEdge;   
                    else
                        beginIdx -= shortEdge; 
                } else {
                    if (!flipped)
                        beginIdx += shortEdge; 
                    else
                        endIdx -= shortEdge;   
                }
            }
        } else {
            beginIdx = (int) a.x;   
            endIdx = (int) b.x;    
            if (direction == 180) {
                if (ab > 0) {
                    if (!flipped)
                        beginIdx += longEdge;  
                    else
                        endIdx -= longEdge;    
                } else {
                    if (!flipped)
                        endIdx += longEdge;    
                    else
                        beginIdx -= longEdge;  
                }
            } else {
                if (ab > 0) {
                    if (!flipped)
                        endIdx += longEdge;    
                    else
                        beginIdx -= longEdge;  
                } else {
                    if (!flipped)
                        beginIdx += longEdge;  
                    else
                        endIdx -= longEdge;    
                }
            }
        }

        // A failed first trace returns null with done still false and nothing added to results.
        if (!Board.traceEdge(placement, candidate, flipped, scanner, buffer, across, true, ab, rn, longEdge, shortEdge, beginIdx, endIdx, narrow))
            return null;

        // other is the row indicator in place after the first trace; its slope, intercept, scale,
        // originX and rows drive the second trace.
        Pdf417RowIndicator other = candidate.rowIndicator;
        double d = other.slope;
        double e = other.intercept;
        double hd = other.scale;
        double hn = other.originX;
        // Maps row positions 0.5 and rows+0.5 through (v - originX)/scale; originX 0.5, scale 2,
        // rows 10 give hb 0 and he 5.
        int hb = (int) ((0.5 - hn) / hd);
        int he = (int) ((other.rows + 0.5 - hn) / hd);
        if (!Board.traceEdge(placement, candidate, flipped, scanner, buffer, across, false, d, e, longEdge, shortEdge, hb, he, narrow))
            return null;

        // Both traces may have replaced candidate.rowIndicator. This keeps whichever has the lower
        // gradient.
        Pdf417RowIndicator nextscan = candidate.rowIndicator;
        // other is the indicator from before the second trace; on equal gradients the newer one
        // stays.
        if (other.gradient > nextscan.gradient)
            candidate.rowIndicator = other;

        // Locking the list makes tasks that share it append one at a time; with a null list the
        // candidate is not recorded but the task still completes.
        if (results != null) {
            synchronized (results) {
                results.add(candidate);
            }
        }

        // done is set only on this path, after both traces succeed.
        done = true;
        return Board.completionToken();
    }

}
