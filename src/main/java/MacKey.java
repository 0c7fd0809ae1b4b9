/**
 * The secret key of a Hmac.
 */
public final class MacKey {
	private final byte[] key;

	public MacKey(byte[] key) {
		// The array is kept as given, so later changes by the caller change the key.
		this.key = key;
	}

	public final byte[] getKey() {
		return key;
	}
}
