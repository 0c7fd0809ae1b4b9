/*
 *   Holds a private copy of a byte array, sized exactly to the copied data.
 */
public final class ByteArrayCopy {

    private byte []bodyData;

    public ByteArrayCopy(byte[] aData) {
        // A null array throws here.
        this(aData, 0, aData.length);
    }

    private ByteArrayCopy(byte[] aData, int from, int len) {
        bodyData = new byte[len];
        // Copies from index 0 and ignores from. It is only reached with from=0.
        System.arraycopy(aData, 0, bodyData, 0, len);
    }

    /**
     * Returns the internal array itself, so changes made by the caller show up here.
     */
    public final byte[] getBytes() {
        return bodyData;
    }

}
