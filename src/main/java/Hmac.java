/**
 * HMAC (RFC 2104) over a digest with 64-byte blocks: H((K ^ opad) | H((K ^ ipad) | message)).
 */
public final class Hmac {
	private static final int BLOCK = 64;
	private final HandlerBase digest;
	private final byte[] inner = new byte[BLOCK];
	private final byte[] outer = new byte[BLOCK];

	public Hmac(HandlerBase digest) {
		this.digest = digest;
	}

	public final int getMacSize() {
		return digest.getDigestSize();
	}

	public final void init(MacKey macKey) {
		byte[] key = macKey.getKey();
		// Drops any message in progress so the key hash and the inner pad start a fresh digest.
		digest.close();
		// A key longer than a block is hashed first.
		if (key.length > BLOCK) {
			digest.write(key, 0, key.length);
			// The hashed key is getMacSize() bytes; the loop below pads it with zeros to 64.
			key = new byte[getMacSize()];
			digest.digest(key, 0);
		}
		for (int i = 0; i < BLOCK; i++) {
			byte b = i < key.length ? key[i] : 0;
			inner[i] = (byte) (b ^ 0x36);
			outer[i] = (byte) (b ^ 0x5C);
		}
		// The inner pad goes in now, so update() can feed message bytes straight away.
		digest.write(inner, 0, BLOCK);
	}

	public final void update(byte[] in, int offset, int length) {
		digest.write(in, offset, length);
	}

	/**
	 * Writes the MAC at offset and makes ready for the next message under the same key.
	 */
	public final int doFinal(byte[] out, int offset) {
		byte[] hash = new byte[getMacSize()];
		// Taking the inner hash also starts the digest over for the outer pass.
		digest.digest(hash, 0);
		digest.write(outer, 0, BLOCK);
		digest.write(hash, 0, hash.length);
		int size = digest.digest(out, offset);
		// Starts the next inner hash under the same key.
		digest.write(inner, 0, BLOCK);
		return size;
	}
}
