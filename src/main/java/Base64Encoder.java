/*
 * Encodes bytes to a stream in groups of three. Each group becomes four 6-bit indices looked up in
 * a 64-entry alphabet, and one or two padding bytes close a final short group. The constructor
 * also builds decodeTable, which maps each alphabet byte back to its index.
 */
import java.io.IOException;
import java.io.OutputStream;

public final class Base64Encoder {
	private byte[] alphabet;
	private byte padding;
	private byte decodeTable[];

	/**
	 * Every alphabet byte must be below 128, the size of decodeTable, or the store throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void buildDecodeTable() {
		for (int i = 0; i < alphabet.length; i++)
			decodeTable[alphabet[i]] = (byte) i;
	}

	public Base64Encoder() {
		alphabet = new byte[] { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
				77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98,
				99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111,
				112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49,
				50, 51, 52, 53, 54, 55, 56, 57, 43, 47 };

		padding = 61;
		decodeTable = new byte[128];
		buildDecodeTable();
	}

	public final int encode(byte src_bytes[], int src_offset, int src_len,
			OutputStream dst_stream) throws IOException {
		int tail;
		// tail is the 0, 1 or 2 bytes left after whole groups; the loop covers only the first
		// src_len - tail bytes.
		tail = src_len % 3;
		src_len = src_len - tail;
		for (int src_curb = src_offset; src_curb < (src_len + src_offset);) {
			int octet_a = (src_bytes[src_curb + 0]) & 0xff;
			int octet_b = (src_bytes[src_curb + 1]) & 0xff;
			int octet_c = (src_bytes[src_curb + 2]) & 0xff;
			// The group's 24 bits are split from high to low: the top six bits of a; the low two
			// of a with the top four of b; the low four of b with the top two of c; the low six of
			// c.
			int emit_a = (octet_a >>> 2) & 63;
			int emit_b = ((octet_a << 4) | octet_b >>> 4) & 63;
			int emit_c = ((octet_b << 2) | octet_c >>> 6) & 63;
			int emit_d = (octet_c) & 63;
			dst_stream.write(alphabet[emit_a]);
			dst_stream.write(alphabet[emit_b]);
			dst_stream.write(alphabet[emit_c]);
			dst_stream.write(alphabet[emit_d]);
			src_curb += 3;
		}
		switch (tail) {
		// Two leftover bytes give three indices, the last filled out with zero bits, followed by
		// one padding byte.
		case 2: {
			int octet_a = (src_bytes[src_len + src_offset]) & 0xff;
			int octet_b = (src_bytes[src_len + src_offset + 1]) & 0xff;
			int emit_a = (octet_a >>> 2) & 63;
			int emit_b = ((octet_a << 4) | octet_b >>> 4) & 63;
			int emit_c = ((octet_b << 2)) & 63;
			dst_stream.write(alphabet[emit_a]);
			dst_stream.write(alphabet[emit_b]);
			dst_stream.write(alphabet[emit_c]);
			dst_stream.write(padding);
			break;
		}
		// One leftover byte gives two indices followed by two padding bytes.
		case 1: {
			int octet_a = (src_bytes[src_len + src_offset]) & 0xff;
			int emit_a = (octet_a >>> 2) & 63;
			int emit_b = (octet_a << 4) & 63;
			dst_stream.write(alphabet[emit_a]);
			dst_stream.write(alphabet[emit_b]);
			dst_stream.write(padding);
			dst_stream.write(padding);
			break;
		}
		default:
			break;
		}
		src_len /= 3;
		// Returns the number of bytes written: 4 per whole group, plus 4 for any tail. For 5 input
		// bytes, tail is 2 and one whole group remains, so the result is 4 + 4 = 8.
		return (src_len << 2) + (tail != 0 ? 4 : 0);
	}
}
