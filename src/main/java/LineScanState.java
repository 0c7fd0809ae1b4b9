/**
 * Area scan state of mode 24. No reader for it exists in this program.
 */
public abstract class LineScanState extends ScanState {
    public final int getMode() {
        // Constant per class, so code branching on getMode() can tell the states apart.
        return 24;
    }

    public abstract void scan(BitMatrix image, int threshold, boolean adaptive, ObjectList out, HistogramThreshold histogram, int threads, ProgressListener listener);
}
