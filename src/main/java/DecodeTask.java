/**
 * Runs one decode attempt and returns the accepted ResultFilter or null. It first finds corner
 * points with QrDetector.locateCorners, passing rotated as true when the region differs from the
 * full area. An AztecReader then decodes; if that fails or yields empty text and the region is the
 * full area, a second reader retries in rotated mode. Decoded text is wrapped in a ResultFilter
 * and offered to the shared results list through QrDetector.addResult, and a rejection returns
 * null. Readers are released before each normal return, and any exception leaves the result null.
 */
public final class DecodeTask implements Computation {
    private QrDetector scanner;
    private RegionOfInterest params;
    private BitMatrix region;
    private BitMatrix fullArea;
    private int level;
    private ObjectList results;
    private Placeholder callback;

    public DecodeTask(QrDetector scanner, RegionOfInterest params, DecodeSink sink, BitMatrix region, BitMatrix fullArea, int level, ObjectList results, Placeholder callback) {
        this.scanner = scanner;
        this.params = params;
        this.region = region;
        this.fullArea = fullArea;
        this.level = level;
        this.results = results;
        this.callback = callback;
    }

    public final Object compute() {
        ResultFilter result = null;

        try {
            CyclicPointSet shape = this.params.shape;
            boolean straight = this.params.straight;
            boolean rotated = region != fullArea;
            CyclicPointSet points;
            if ((points = QrDetector.locateCorners(scanner, fullArea, level, rotated, shape, straight)) == null) return null;

            AztecReader reader;
            if (!((reader = new AztecReader(points, region, level, rotated, callback)).decode()) || reader.resultText.length() == 0) {
                reader.release();
                if (region != fullArea) return null;
                // Retry the same region in rotated mode
                if (!(reader = new AztecReader(points, region, level, true, callback)).decode() || reader.resultText.length() == 0) {
                    reader.release(); return null;
                }
            }

            ResultFilter filter;
            // Returns null, after releasing reader, when addResult rejects the filter.
            if (!QrDetector.addResult(filter = new ResultFilter(reader.resultText, -1, points, reader.startCorner, 5, level, reader.parameters), results)) {
                reader.release(); return null;
            }
            result = filter; reader.release();
        } catch (Exception e) {}

        return result;
    }
}
