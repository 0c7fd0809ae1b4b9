/**
 * Base of the scanners: collects edge trackers from scanned lines, links start and end edges and
 * keeps the candidate results of the current pass.
 */
public abstract class ScanState {
    // results of the current pass
    public ObjectList candidates = new ObjectList();
    // fitted start edges and end edges
    public ObjectList activeForward = new ObjectList();
    public ObjectList activeBackward = new ObjectList();
    protected Placeholder context;
    private boolean strictEdges;
    // trackers still growing, one list per task
    private ObjectList[] pendingForward;
    private ObjectList[] pendingBackward;

    public ScanState() {
        this(null, 0, false);
    }

    public ScanState(Placeholder context, int threads) {
        this(context, threads, false);
    }

    public ScanState(Placeholder context, int threads, boolean strictEdges) {
        this.context = context;
        this.strictEdges = strictEdges;
        // Each side gets at least one pending list, so a thread count of 0 (as the no-argument
        // constructor passes) still serves task 0.
        int n = Math.max(threads, 1);
        pendingForward = new ObjectList[n];
        pendingBackward = new ObjectList[n];
        for (int i = 0; i < n; i++) {
            pendingForward[i] = new ObjectList();
            pendingBackward[i] = new ObjectList();
        }
    }

    public abstract int getMode();

    // -1 if the run count of a traced line is not valid
    public abstract int getThreshold(int runCount);

    public abstract boolean isReady();

    public abstract int computeRun(int x, int y, int runCount, int[] runs, int direction, int threshold, int task);

    public abstract boolean matchPattern(int runCount, int[] runs, EdgeTracker left, EdgeTracker right, ObjectList list, ObjectMap map);

    public abstract String describe(String raw);

    public boolean isRotated() {
        return false;
    }

    public boolean isReversed() {
        return false;
    }

    /**
     * Adds the pattern found at runs[index..index+count-1] of a scanned line to a matching pending
     * tracker, or starts a new one.
     */
    public final void createMatch(int x, int y, int[] runs, int index, int count, int direction, int value, boolean startEdge, int threshold, int task) {
        // off sums the runs before the pattern and w the runs inside it; runs 3, 2, 4 with index 1
        // and count 2 give off 3 and w 6.
        int off = 0, w = 0;
        for (int i = 0; i < index; i++)
            off += runs[i];
        for (int i = index; i < index + count; i++)
            w += runs[i];
        Rectangle rect;
        // 90 runs rightwards from x and 270 leftwards, so a 270 rect ends at x - off; at x 50 with
        // off 3 and w 6 it covers 42 to 47.
        if (direction == 90)
            rect = new Rectangle(x + off, y, w, 1);
        else if (direction == 270)
            rect = new Rectangle(x - off - w + 1, y, w, 1);
        else if (direction == 180)
            rect = new Rectangle(x, y + off, 1, w);
        else
            rect = new Rectangle(x, y - off - w + 1, 1, w);
        // A task uses only its own pending lists, which are not locked; task must be below the
        // thread count given to the constructor.
        ObjectList pending = startEdge ? pendingForward[task] : pendingBackward[task];
        for (int i = 0; i < pending.size(); i++) {
            EdgeTracker t = (EdgeTracker) pending.get(i);
            // Only a tracker with the same threshold, direction and value may grow, and the first
            // one that fits takes the scan.
            if (t.bound == threshold && t.direction == direction && t.offset == value && t.fitsScan(rect, strictEdges)) {
                t.addScan(rect);
                return;
            }
        }
        pending.add(new EdgeTracker(direction, value, rect, startEdge, 0.0, count, threshold));
    }

    /**
     * Retires the pending trackers of a task that the line at pos can no longer extend.
     */
    public final void flushMismatched(int pos, boolean forward, int task) {
        ObjectList pending = forward ? pendingForward[task] : pendingBackward[task];
        // The loop runs backwards so that removeAt does not skip the element after a removed
        // tracker.
        for (int i = pending.size() - 1; i >= 0; i--) {
            EdgeTracker t = (EdgeTracker) pending.get(i);
            Rectangle last = (Rectangle) t.scanList.get(t.scanList.size() - 1);
            // Horizontal scans step through rows, so their distance is measured in y; vertical
            // scans use x.
            int at = ((t.direction == 90) || (t.direction == 270)) ? last.y : last.x;
            // Integer tolerance: an estimated width of 12 allows 6 lines, or 2 with strictEdges.
            if (Math.abs(pos - at) > t.estimateWidth() / (strictEdges ? 6 : 2)) {
                pending.removeAt(i);
                retire(t, forward);
            }
        }
    }

    /**
     * Retires every pending tracker of the given side, direction and threshold.
     */
    public final void propagate(boolean forward, int direction, int threshold) {
        ObjectList[] lists = forward ? pendingForward : pendingBackward;
        for (int k = 0; k < lists.length; k++) {
            for (int i = lists[k].size() - 1; i >= 0; i--) {
                EdgeTracker t = (EdgeTracker) lists[k].get(i);
                if (t.direction == direction && t.bound == threshold) {
                    lists[k].removeAt(i);
                    retire(t, forward);
                }
            }
        }
    }

    private void retire(EdgeTracker t, boolean forward) {
        // Trackers whose line cannot be fitted are dropped. The active lists are shared by all
        // tasks, so adding to them is locked.
        if (t.fitLine(getMode())) {
            ObjectList active = forward ? activeForward : activeBackward;
            synchronized (active) {
                active.add(t);
            }
        }
    }

    /**
     * Only the pending trackers are cleared; active edges and candidates are kept.
     */
    public final void reset() {
        for (int k = 0; k < pendingForward.length; k++) {
            pendingForward[k].clear();
            pendingBackward[k].clear();
        }
    }

    /**
     * Links each start edge to the end edges that can close a symbol with it.
     */
    public final void connect(int pass) {
        // Links are cleared before rebuilding, so each pass starts from none.
        for (int i = 0; i < activeForward.size(); i++)
            ((EdgeTracker) activeForward.get(i)).clearLinked();
        for (int i = 0; i < activeForward.size(); i++) {
            EdgeTracker f = (EdgeTracker) activeForward.get(i);
            if (f.complete)
                continue;
            for (int j = 0; j < activeBackward.size(); j++) {
                EdgeTracker b = (EdgeTracker) activeBackward.get(j);
                if (!b.complete && f.matches(b, getMode(), pass))
                    f.addLinked(b);
            }
        }
    }

    // drops the candidates that do not decode
    public void prune() {
        for (int i = candidates.size() - 1; i >= 0; i--) {
            ResultFilter r = (ResultFilter) candidates.get(i);
            if (!r.decode(this))
                candidates.removeAt(i);
        }
    }

    // of two overlapping candidates keeps the one read more often
    public final void removeOverlaps() {
        for (int i = 0; i < candidates.size(); i++) {
            ResultFilter a = (ResultFilter) candidates.get(i);
            for (int j = i + 1; j < candidates.size(); j++) {
                ResultFilter b = (ResultFilter) candidates.get(j);
                if (a.overlaps(b)) {
                    // If b was read more often, a is removed and i steps back so the element moved
                    // into place i is checked next. On a tie a is kept.
                    if (b.readCount > a.readCount) {
                        candidates.removeAt(i);
                        i--;
                        break;
                    }
                    candidates.removeAt(j);
                    j--;
                }
            }
        }
    }

    /**
     * Records one read of the character indices in decoded between the edges l and r.
     */
    public final void addCandidate(ObjectList decoded, int checksumIndex, int finishMode, EdgeTracker l, EdgeTracker r) {
        StringBuffer sb = new StringBuffer(decoded.size());
        for (int i = 0; i < decoded.size(); i++)
            sb.append((char) ((Integer) decoded.get(i)).intValue());
        String s = sb.toString();
        // The search and the add run under one lock, so two tasks cannot both add the same read.
        synchronized (candidates) {
            for (int i = 0; i < candidates.size(); i++) {
                ResultFilter f = (ResultFilter) candidates.get(i);
                // Edges are compared by identity, so a read from other tracker objects starts a
                // new candidate.
                if (f.leftScan == l && f.rightScan == r && f.isSimilarTo(s)) {
                    f.addRead(s);
                    return;
                }
            }
            candidates.add(new ResultFilter(s, checksumIndex, finishMode, l, r, getMode()));
        }
    }

    /**
     * Adds result to list unless a result with the same text and overlapping bounds is there.
     */
    public static boolean addResult(ResultFilter result, ObjectList list) {
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                ResultFilter r = (ResultFilter) list.get(i);
                // The same text with disjoint bounds is kept as a separate result.
                if (result.getText().equals(r.getText()) && result.boundingRect.intersects(r.boundingRect))
                    return false;
            }
            list.add(result);
            return true;
        }
    }
}
