/**
 * Runs one bar-pair matching pass and always returns null. A rotated source gets a fresh candidate
 * list and bucket map, otherwise both are passed as null. fullScan selects matchBarPair over
 * matchBarPairBounded. The pixel array handed to the matcher is a new one sized like the
 * constructor's argument.
 */
public final class ScanTask implements Computation {
    private DecodeSink scanner;
    private ScanState source;
    private EdgeTracker firstBuffer;
    private EdgeTracker secondBuffer;
    private int[] pixels;
    private boolean fullScan;

    public ScanTask(DecodeSink scanner, ScanState source, EdgeTracker firstBuffer, EdgeTracker secondBuffer, int[] pixels, boolean fullScan) {
        this.scanner = scanner;
        this.source = source;
        this.firstBuffer = firstBuffer;
        this.secondBuffer = secondBuffer;
        this.pixels = new int[pixels.length];
        this.fullScan = fullScan;
    }

    public final Object compute() {
        ObjectList candidates = null;
        ObjectMap buckets = null;

        if (source.isRotated()) {
            candidates = new ObjectList();
            buckets = new ObjectMap();
        }

        if (fullScan) DecodeSink.matchBarPair(scanner, source, firstBuffer, secondBuffer, pixels, candidates, buckets);
        else DecodeSink.matchBarPairBounded(scanner, source, firstBuffer, secondBuffer, pixels, candidates, buckets);

        return null;
    }
}
