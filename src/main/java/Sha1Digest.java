/**
 * SHA-1 message digest.
 */
public final class Sha1Digest extends BlockDigest {
	/**
	 * Running chaining values: close sets them to the SHA-1 initial values, and each computeDigest
	 * adds its block's result into them.
	 */
	private int hash0;
	private int hash1;
	private int hash2;
	private int hash3;
	private int hash4;
	/**
	 * The message schedule: slots 0 to 15 hold the current block's words, and computeDigest
	 * expands slots 16 to 79 from them.
	 */
	private int schedule[];
	/**
	 * The number of words stored for the current block, from 0 to 16.
	 */
	private int wordCount;

	public Sha1Digest() {
		schedule = new int[80];
		close();
	}

	public final String getAlgorithm() {
		return "SHA-1";
	}

	public final int getDigestSize() {
		return 20;
	}

	/**
	 * Packs four bytes big-endian into the next schedule word; for example 0x61 0x62 0x63 0x80
	 * gives 0x61626380. The sixteenth word (64 bytes) triggers computeDigest.
	 */
	protected final void processBlock(byte dataBlock[], int startoffset) {
		int i = (dataBlock[startoffset + 0] & 0xff) << 24;
		int j = (dataBlock[startoffset + 1] & 0xff) << 16;
		int k = (dataBlock[startoffset + 2] & 0xff) << 8;
		int l = dataBlock[startoffset + 3] & 0xff;
		schedule[wordCount++] = i | j | k | l;
		if (wordCount == 16)
			computeDigest();
	}

	/**
	 * Writes j big-endian; >> and >>> give the same byte here, because the cast keeps only the low
	 * eight bits.
	 */
	private static void writeInt(int j, byte[] buf, int offset) {
		buf[offset++] = (byte) (j >> 24);
		buf[offset++] = (byte) (j >>> 16);
		buf[offset++] = (byte) (j >>> 8);
		buf[offset++] = (byte) j;
	}

	/**
	 * The 64-bit bit length needs words 14 and 15. If more than 14 words are already filled, the
	 * current block is compressed first, which zeroes the schedule, so the length goes into a
	 * fresh block.
	 */
	protected final void processLength(long bitsprocessed) {
		if (wordCount > 14)
			computeDigest();
		schedule[14] = (int) (bitsprocessed >>> 32);
		schedule[15] = (int) bitsprocessed;
	}

	/**
	 * Needs 20 bytes from outOffset. After the five words are written, close resets the state so
	 * the object can hash a new message.
	 */
	public final int digest(byte out[], int outOffset) {
		finish();
		writeInt(hash0, out, outOffset);
		writeInt(hash1, out, outOffset + 4);
		writeInt(hash2, out, outOffset + 8);
		writeInt(hash3, out, outOffset + 12);
		writeInt(hash4, out, outOffset + 16);
		close();
		return 20;
	}

	public final void close() {
		super.close();
		hash0 = 0x67452301;
		hash1 = 0xefcdab89;
		hash2 = 0x98badcfe;
		hash3 = 0x10325476;
		hash4 = 0xc3d2e1f0;
		wordCount = 0;
		// All 80 slots are cleared here, not only the first 16.
		for (int i = 0; i != schedule.length; i++)
			schedule[i] = 0;
	}

	/**
	 * Each result bit comes from y where x has a 1, and from z otherwise.
	 */
	private static int choose(int x, int y, int z) {
		return (x & y) | (~x & z);
	}

	/**
	 * Each result bit is set when at least two of the three inputs have that bit set.
	 */
	private static int majority(int x, int y, int z) {
		return (x & y) | (x & z) | (y & z);
	}

	protected final void computeDigest() {
		// Expansion example: schedule[16] is schedule[13] ^ schedule[8] ^ schedule[2] ^
		// schedule[0], rotated left by one bit.
		for (int i = 16; i < 80; i++) {
			int j = schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14]
					^ schedule[i - 16];
			schedule[i] = (j << 1) | (j >>> 31);
		}
		int i = hash0;
		int k = hash1;
		int l = hash2;
		int i1 = hash3;
		int j1 = hash4;
		int l1 = 0;
		// Each of the four groups runs 4 iterations of 5 steps, giving 20 steps per group and 80
		// in all, and consumes schedule[0] to schedule[79] through l1. Instead of shifting five
		// registers at every step, each line updates a different one, so the roles rotate and
		// return to place after five steps.
		for (int i2 = 0; i2 < 4; i2++) {
			j1 += ((i << 5) | (i >>> 27)) + choose(k, l, i1) + schedule[l1++]
					+ 0x5a827999;
			// Shifting left by 30 and right by 2 together form a 30-bit left rotation.
			k = (k << 30) | (k >>> 2);
			i1 += ((j1 << 5) | (j1 >>> 27)) + choose(i, k, l) + schedule[l1++]
					+ 0x5a827999;
			i = (i << 30) | (i >>> 2);
			l += ((i1 << 5) | (i1 >>> 27)) + choose(j1, i, k) + schedule[l1++]
					+ 0x5a827999;
			j1 = (j1 << 30) | (j1 >>> 2);
			k += ((l << 5) | (l >>> 27)) + choose(i1, j1, i) + schedule[l1++]
					+ 0x5a827999;
			i1 = (i1 << 30) | (i1 >>> 2);
			i += ((k << 5) | (k >>> 27)) + choose(l, i1, j1) + schedule[l1++]
					+ 0x5a827999;
			l = (l << 30) | (l >>> 2);
		}

		for (int k2 = 0; k2 < 4; k2++) {
			j1 += ((i << 5) | (i >>> 27)) + (l ^ k ^ i1) + schedule[l1++]
					+ 0x6ed9eba1;
			k = (k << 30) | (k >>> 2);
			i1 += ((j1 << 5) | (j1 >>> 27)) + (i ^ k ^ l) + schedule[l1++]
					+ 0x6ed9eba1;
			i = (i << 30) | (i >>> 2);
			l += ((i1 << 5) | (i1 >>> 27)) + (j1 ^ i ^ k) + schedule[l1++]
					+ 0x6ed9eba1;
			j1 = (j1 << 30) | (j1 >>> 2);
			k += ((l << 5) | (l >>> 27)) + (i1 ^ j1 ^ i) + schedule[l1++]
					+ 0x6ed9eba1;
			i1 = (i1 << 30) | (i1 >>> 2);
			i += ((k << 5) | (k >>> 27)) + (l ^ i1 ^ j1) + schedule[l1++]
					+ 0x6ed9eba1;
			l = (l << 30) | (l >>> 2);
		}

		for (int l2 = 0; l2 < 4; l2++) {
			// Subtracting this value gives the same 32-bit sum as adding its two's-complement
			// counterpart, because the arithmetic wraps.
			j1 += ((i << 5) | (i >>> 27)) + majority(k, l, i1) + schedule[l1++]
					- 0x70e44324;
			k = (k << 30) | (k >>> 2);
			i1 += ((j1 << 5) | (j1 >>> 27)) + majority(i, k, l)
					+ schedule[l1++] - 0x70e44324;
			i = (i << 30) | (i >>> 2);
			l += ((i1 << 5) | (i1 >>> 27)) + majority(j1, i, k)
					+ schedule[l1++] - 0x70e44324;
			j1 = (j1 << 30) | (j1 >>> 2);
			k += ((l << 5) | (l >>> 27)) + majority(i1, j1, i)
					+ schedule[l1++] - 0x70e44324;
			i1 = (i1 << 30) | (i1 >>> 2);
			i += ((k << 5) | (k >>> 27)) + majority(l, i1, j1)
					+ schedule[l1++] - 0x70e44324;
			l = (l << 30) | (l >>> 2);
		}

		for (int i3 = 0; i3 <= 3; i3++) {
			j1 += ((i << 5) | (i >>> 27)) + (l ^ k ^ i1) + schedule[l1++]
					- 0x359d3e2a;
			k = (k << 30) | (k >>> 2);
			i1 += ((j1 << 5) | (j1 >>> 27)) + (i ^ k ^ l) + schedule[l1++]
					- 0x359d3e2a;
			i = (i << 30) | (i >>> 2);
			l += ((i1 << 5) | (i1 >>> 27)) + (j1 ^ i ^ k) + schedule[l1++]
					- 0x359d3e2a;
			j1 = (j1 << 30) | (j1 >>> 2);
			k += ((l << 5) | (l >>> 27)) + (i1 ^ j1 ^ i) + schedule[l1++]
					- 0x359d3e2a;
			i1 = (i1 << 30) | (i1 >>> 2);
			i += ((k << 5) | (k >>> 27)) + (l ^ i1 ^ j1) + schedule[l1++]
					- 0x359d3e2a;
			l = (l << 30) | (l >>> 2);
		}

		// Adds this block's result into the chaining values with wrapping 32-bit addition.
		hash0 += i;
		hash1 += k;
		hash2 += l;
		hash3 += i1;
		hash4 += j1;
		// Only slots 0 to 15 are cleared; the next expansion rewrites slots 16 to 79 before they
		// are read.
		wordCount = 0;
		for (int l3 = 0; l3 < 16; l3++)
			schedule[l3] = 0;

	}
}
