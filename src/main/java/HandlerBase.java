/**
 * A message digest: write the message, then digest writes the hash and starts over; close
 * starts over without a hash.
 */
public interface HandlerBase {
	String getAlgorithm();

	int getDigestSize();

	void write(byte[] buf, int offset, int length);

	/**
	 * Returns the bytes written, which Hmac passes back as the MAC size.
	 */
	int digest(byte[] out, int outOffset);

	void close();
}
