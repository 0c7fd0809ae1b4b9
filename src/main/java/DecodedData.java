/**
 * Pairs a two-dimensional byte grid with its point set, kept as given.
 */
public final class DecodedData {

    public byte[][] bits;
    public CyclicPointSet format;

    public DecodedData(byte[][] image, CyclicPointSet mapping) {
        bits = image;
        format = mapping;
    }
}
