/**
 * Scan state of mode 19. No reader for it exists in this program.
 */
public abstract class ExpandedRssState extends ScanState {
    public final int getMode() {
        // Constant per class, so code branching on getMode() can tell the states apart.
        return 19;
    }

    public abstract void scan(DecodeSink sink);
}
