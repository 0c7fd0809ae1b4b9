import java.util.Hashtable;

/**
 * Options for one DecodeSink.decode call.
 */
public final class ReadOptions {
    public PropertyMap hints;
    public Hashtable hintTable;
    /**
     * Fields a caller leaves unset keep these defaults; the decode tests set only hintTable,
     * tryHarder and fastScan.
     */
    public boolean hasDirection = true;
    public int scanInterval = 8;
    // the start threshold of the line scan
    public int startThreshold = 128;
    public int minResults = 1;
    // set from the "QR-DM" hint
    public boolean tryQrCode;
    public boolean tryFinderPatterns;
    public boolean tryHarder;
    public boolean fastScan;
    public boolean multi;
    public boolean pureBarcode;
    public boolean crop;
    public boolean inverted;
    public boolean strictMode;
}
