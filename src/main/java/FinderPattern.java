/**
 * One QR Code finder pattern candidate: the dark 7x7 ring found by BlockFinder, its centre, and
 * whether a decoded symbol has already used it.
 */
public final class FinderPattern {
    public RegionOfInterest pattern;
    public PointDouble center;
    public boolean found;

    public FinderPattern(RegionOfInterest r) {
        this.pattern = r;
        // Computed once; assigning a new pattern later does not update center.
        this.center = r.center();
    }

    /**
     * Tasks may run on several threads.
     */
    public final synchronized void markFound() {
        found = true;
    }
}
