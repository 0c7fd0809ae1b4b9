/**
 * Two way channel which transports byte[].
 */
public interface ByteChannel {

	String getName();
	
	/**
	 * Sends length bytes of data, starting at offset.
	 */
	void write(byte[] data, int offset, int length);
	
	/**
	 * Receives up to maxData bytes into data.
	 * 
	 * @return the number of bytes received
	 */
	int read(byte[] data, int maxData);
	
	/**
	 * Closes this ByteChannel.
	 */
	void close();
}
