/*
 * Scans lines across the image, narrowing the step while runs match closely
 */
public final class ThresholdSearch implements Computation {

    /**
     * invert decides which coordinate varies: when set, lineStart is the first coordinate passed
     * and pos the second, otherwise the other way round.
     */
    public ThresholdSearch(DecodeSink sink, ObjectList locators, int taskIndex, int scanDirection, boolean transpose, int threshold, int step, int start, int from, int to, int lnLength, int bufLength, HistogramThreshold th) {
        scanner = sink;
        scanLines = locators;
        task = taskIndex;
        direction = scanDirection;
        invert = transpose;
        sampleLevel = threshold;
        stepSize = step;
        lineStart = start;
        lineFrom = from;
        lineTo = to;
        histSize = lnLength;
        workSize = bufLength;
        histogram = th;
    }

    public final Object compute() {
        // histBuf and workBuf share the same length because the compressed runs are written to
        // workBuf.
        int histBuf[] = new int[histSize];
        int workBuf[] = new int[histSize];
        int sampleBuf[] = new int[workSize];
        int inc = stepSize;
        int stepLimit = 0;
        // pos runs from lineFrom up to but not including lineTo; inc starts at stepSize and may
        // shrink below it.
        for (int pos = lineFrom; pos < lineTo; pos += inc) {
            int n = scanner.buildRunLengths(invert ? lineStart : pos, invert ? pos : lineStart, histBuf, sampleLevel, direction, sampleBuf, histogram);
            int m = n;
            // Runs are compressed only at level 128; when that changes the count, both run sets
            // are scored and min keeps the lower.
            if (sampleLevel == 128)
                m = DecodeSink.compressRuns(histBuf, n, workBuf);
            // With no scan lines min stays at Integer.MAX_VALUE, so diff never falls below
            // stepSize and the step never narrows.
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < scanLines.size(); i++) {
                ScanState reference = (ScanState) scanLines.get(i);
                int a = reference.computeRun(invert ? lineStart : pos, invert ? pos : lineStart, n, histBuf, direction, sampleLevel, task);
                if (a < min)
                    min = a;

                if (m != n) {
                    a = reference.computeRun(invert ? lineStart : pos, invert ? pos : lineStart, m, workBuf, direction, sampleLevel, task);
                    if (a < min)
                        min = a;
                }
                // After scoring, each scan line is flushed for both flag values at this position.
                reference.flushMismatched(pos, true, task);
                reference.flushMismatched(pos, false, task);
            }

            // diff is min/8 but at least 1. Example with stepSize 8: min 20 gives diff 2, so inc
            // drops to 2 and stepLimit resets to 8; eight later positions with diff of 8 or more
            // restore inc to 8.
            int diff = min / 8;
            if (diff == 0)
                diff = 1;

            // A diff below stepSize but not below the current inc resets the countdown and keeps
            // inc.
            if (diff < stepSize) {
                stepLimit = STEPS_LIMIT;
                if (diff < inc)
                    inc = diff;
            } else if (stepLimit > 0) {
                stepLimit -= 1;
                if (stepLimit == 0)
                    inc = stepSize;
            }
        }

        // Always null; the outcome is kept by the scan line objects.
        return null;
    }

    private static final int STEPS_LIMIT = 8;
    private HistogramThreshold histogram;
    private DecodeSink scanner;
    private ObjectList scanLines;
    private int task;
    private int direction;
    private boolean invert;
    private int sampleLevel;
    private int stepSize;
    private int lineStart;
    private int lineFrom;
    private int lineTo;
    private int workSize;
    private int histSize;
}
