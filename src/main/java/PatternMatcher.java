/**
 * Decodes the QR Code (ISO/IEC 18004) whose finder patterns are a (top left), b (top right) and
 * c (bottom left) into result, a ResultFilter of mode 17 (QR). Throws DecodeException when the
 * symbol cannot be read.
 */
public final class PatternMatcher {
    /**
     * Null until one version decodes; the constructor throws when it stays null.
     */
    public ResultFilter result;

    /**
     * The index is the alphanumeric mode value 0..44.
     */
    private static final String alphanumeric = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    // GF(256) with x^8+x^4+x^3+x^2+1, the field of the QR Code error correction
    private static final int[] exp = new int[256];
    private static final int[] log = new int[256];

    static {
        // x runs through alpha^0..alpha^254 and reducing by 0x11D keeps it in 1..255, e.g. alpha^8
        // = 0x100 ^ 0x11D = 0x1D; log[0] and exp[255] are never set.
        for (int i = 0, x = 1; i < 255; i++) {
            exp[i] = x;
            log[x] = i;
            x <<= 1;
            if (x > 255) {
                x ^= 0x11D;
            }
        }
    }

    private BitMatrix image;
    private int threshold;
    private GridSampler sampler;
    private int version;
    private int dimension;
    // sampled modules [row][column], true when dark
    private boolean[][] modules;
    // function pattern modules [row][column]
    private boolean[][] function;
    /**
     * Set only when a structured append header is read; null otherwise.
     */
    private int[] structAppend;

    // bit stream reader over the corrected data codewords
    private int[] stream;
    private int bitOffset;

    public PatternMatcher(BitMatrix image, int threshold, FinderPattern a, FinderPattern b,
                          FinderPattern c, Placeholder context) throws DecodeException {
        this.image = image;
        this.threshold = threshold;

        // The finder ring is 7 modules on a side; a turned square has a wider bounding box, by
        // |cos| + |sin| of the turn read from the top edge.
        double ab = a.center.distanceTo(b.center);
        double ac = a.center.distanceTo(c.center);
        double turn = (Math.abs(b.center.x - a.center.x) + Math.abs(b.center.y - a.center.y)) / ab;
        // Six sides of 7 modules each, corrected by turn; e.g. unturned 21 px boxes give 126 / 42
        // = 3 px per module, and centres 42 px apart are then 14 modules, version 1.
        double module = (a.pattern.width() + a.pattern.height() + b.pattern.width() + b.pattern.height()
                + c.pattern.width() + c.pattern.height()) / (6 * 7 * turn);
        // Finder centres are 10 + 4 * version modules apart.
        int estimate = (int) (((ab + ac) / (2 * module) - 10) / 4 + 0.5);

        // The estimate first, then its neighbours.
        for (int i = 0; i < 3 && result == null; i++) {
            // Versions outside 1..40 are skipped, so an estimate of 0 still tries version 1.
            int v = estimate + (i == 1 ? -1 : (i == 2 ? 1 : 0));
            if (v >= 1 && v <= 40) {
                try {
                    // A failure at one version is swallowed so the next can be tried; a set result
                    // ends the loop.
                    decode(v, a, b, c);
                } catch (DecodeException e) {
                }
            }
        }
        if (result == null) {
            throw new DecodeException();
        }
    }

    private void decode(int v, FinderPattern a, FinderPattern b, FinderPattern c) throws DecodeException {
        // Cleared so a header read in a failed attempt is not carried into this one.
        structAppend = null;
        setVersion(v, a, b, c);
        sample();

        // From version 7 the symbol carries its version; it wins over the estimate.
        if (v >= 7) {
            int read = readVersion();
            // -1 (no copy within 3 bits) keeps the estimated version.
            if (read > 0 && read != v) {
                setVersion(read, a, b, c);
                sample();
            }
        }

        int format = readFormat();
        // L, M, Q, H are coded 01, 00, 11, 10
        int level = (format >> 3) ^ 1;
        // The low 3 bits are the data mask pattern, the top 2 the error correction level.
        int[] data = correct(readCodewords(format & 7), level);
        String text = parse(data);

        Point2 p = new Point2();
        int[] xs = new int[4];
        int[] ys = new int[4];
        for (int k = 0; k < 4; k++) {
            // k = 0..3 walk the four corner modules round the square, so the points form a closed
            // outline.
            sampler.mapPoint(new Point2(k == 1 || k == 2 ? dimension - 1 : 0, k >= 2 ? dimension - 1 : 0), p, null);
            xs[k] = p.column;
            ys[k] = p.row;
        }
        result = new ResultFilter(text, -1, new CyclicPointSet(xs, ys, 4), 0, 17, threshold, structAppend);
    }

    private void setVersion(int v, FinderPattern a, FinderPattern b, FinderPattern c) {
        version = v;
        // e.g. version 1 is 21 modules wide, version 40 is 177.
        dimension = 17 + 4 * v;
        // A new sampler per version, since the module grid depends on it.
        sampler = new GridSampler(v, image, threshold, a, b, c);
    }

    private void sample() {
        modules = new boolean[dimension][dimension];
        Point2 module = new Point2();
        Point2 pixel = new Point2();
        for (int row = 0; row < dimension; row++) {
            for (int col = 0; col < dimension; col++) {
                module.column = col;
                module.row = row;
                sampler.mapPoint(module, pixel, null);
                // Dark means below the threshold, as LinearEvaluator gives 0 for ink.
                modules[row][col] = image.getPixel(pixel.column, pixel.row) < threshold;
            }
        }
    }

    /**
     * Remainder of value divided by the generator poly, both as bit strings (the BCH check bits).
     */
    private static int remainder(int value, int poly) {
        // top is the degree of poly: 12 for 0x1F25, 10 for 0x537.
        int top = 0;
        while ((poly >> (top + 1)) != 0) {
            top++;
        }
        // Bits above 30 are not reduced; callers pass at most 18 and 15 bits.
        for (int bit = 30; bit >= top; bit--) {
            if ((value >> bit & 1) != 0) {
                value ^= poly << (bit - top);
            }
        }
        return value;
    }

    private static int bitsDiffering(int x, int y) {
        int count = 0;
        // Each pass clears the lowest set bit, so the loop runs once per differing bit.
        for (x ^= y; x != 0; x &= x - 1) {
            count++;
        }
        return count;
    }

    private int module(int col, int row) {
        return modules[row][col] ? 1 : 0;
    }

    /**
     * Version information (version 7 and up): the nearer of the two 18-bit copies to a valid code,
     * -1 when neither is within 3 bits.
     */
    private int readVersion() {
        int topRight = 0;
        int bottomLeft = 0;
        for (int k = 17; k >= 0; k--) {
            // k runs 17..0 so module k lands on bit k; the top right copy is 3 wide by 6 tall, the
            // bottom left its transpose.
            topRight = (topRight << 1) | module(dimension - 11 + k % 3, k / 3);
            bottomLeft = (bottomLeft << 1) | module(k / 3, dimension - 11 + k % 3);
        }
        int best = -1;
        // Starting at 4 accepts only codes at most 3 bits away; on a tie the lower version is
        // kept.
        int bestDistance = 4;
        for (int v = 7; v <= 40; v++) {
            // 6 version bits followed by 12 BCH bits, e.g. version 7 gives 0x07C94.
            int code = (v << 12) | remainder(v << 12, 0x1F25);
            int d = Math.min(bitsDiffering(code, topRight), bitsDiffering(code, bottomLeft));
            if (d < bestDistance) {
                bestDistance = d;
                best = v;
            }
        }
        return best;
    }

    /**
     * Format information: level and mask (5 bits) from the nearer of the two copies.
     */
    private int readFormat() throws DecodeException {
        int first = 0;
        for (int i = 0; i <= 5; i++) {
            // First copy, high bit first: row 8 columns 0..5, 7, 8, then column 8 rows 7 and 5..0,
            // skipping the timing module at 6.
            first = (first << 1) | module(i, 8);
        }
        first = (first << 1) | module(7, 8);
        first = (first << 1) | module(8, 8);
        first = (first << 1) | module(8, 7);
        for (int i = 5; i >= 0; i--) {
            first = (first << 1) | module(8, i);
        }
        int second = 0;
        for (int i = 1; i <= 7; i++) {
            // Second copy: column 8 from the bottom up for 7 bits, then row 8 from column
            // dimension-8 to the right edge.
            second = (second << 1) | module(8, dimension - i);
        }
        for (int i = 8; i >= 1; i--) {
            second = (second << 1) | module(dimension - i, 8);
        }

        int best = -1;
        int bestDistance = 4;
        for (int f = 0; f < 32; f++) {
            // 5 data bits and 10 BCH bits, XORed with the fixed format mask 0x5412.
            int code = ((f << 10) | remainder(f << 10, 0x537)) ^ 0x5412;
            int d = Math.min(bitsDiffering(code, first), bitsDiffering(code, second));
            if (d < bestDistance) {
                bestDistance = d;
                best = f;
            }
        }
        // No code within 3 bits of either copy, so this version attempt fails.
        if (best < 0) {
            throw new DecodeException();
        }
        return best;
    }

    private void markFunction(int col, int row, int width, int height) {
        for (int y = row; y < row + height; y++) {
            for (int x = col; x < col + width; x++) {
                function[y][x] = true;
            }
        }
    }

    private static boolean masked(int mask, int row, int col) {
        // True means the module was inverted when written.
        switch (mask) {
            case 0: return (row + col) % 2 == 0;
            case 1: return row % 2 == 0;
            case 2: return col % 3 == 0;
            case 3: return (row + col) % 3 == 0;
            case 4: return (row / 2 + col / 3) % 2 == 0;
            case 5: return (row * col) % 2 + (row * col) % 3 == 0;
            case 6: return ((row * col) % 2 + (row * col) % 3) % 2 == 0;
            // format & 7 is never above 7, so the default covers mask 7 alone.
            default: return ((row + col) % 2 + (row * col) % 3) % 2 == 0;
        }
    }

    /**
     * Reads the codewords in the two-column zigzag from the bottom right, skipping the function
     * patterns and the vertical timing column, and removes the data mask.
     */
    private int[] readCodewords(int mask) {
        function = new boolean[dimension][dimension];
        // finders with separators and format information
        markFunction(0, 0, 9, 9);
        markFunction(dimension - 8, 0, 8, 9);
        markFunction(0, dimension - 8, 9, 8);
        // timing patterns
        markFunction(6, 0, 1, dimension);
        markFunction(0, 6, dimension, 1);
        if (version >= 2) {
            int[] positions = QrTables.alignmentPositions(version);
            int last = positions.length - 1;
            for (int i = 0; i <= last; i++) {
                for (int j = 0; j <= last; j++) {
                    // Skips the three positions that fall on finder patterns.
                    if ((i == 0 && j == 0) || (i == 0 && j == last) || (i == last && j == 0)) {
                        continue;
                    }
                    // Each alignment pattern is 5x5 around its centre.
                    markFunction(positions[i] - 2, positions[j] - 2, 5, 5);
                }
            }
        }
        if (version >= 7) {
            // Version blocks, 3 wide by 6 tall at top right and 6 by 3 at bottom left, as
            // readVersion reads them.
            markFunction(dimension - 11, 0, 3, 6);
            markFunction(0, dimension - 11, 6, 3);
        }

        int count = 0;
        for (int row = 0; row < dimension; row++) {
            for (int col = 0; col < dimension; col++) {
                if (!function[row][col]) {
                    count++;
                }
            }
        }
        // remainder bits are dropped
        int[] codewords = new int[count / 8];
        int bits = 0;
        boolean upward = true;
        for (int right = dimension - 1; right > 0; right -= 2) {
            // Column 6 is the vertical timing pattern, so from here the pairs are (5,4), (3,2),
            // (1,0).
            if (right == 6) {
                right--;
            }
            for (int k = 0; k < dimension; k++) {
                int row = upward ? dimension - 1 - k : k;
                // Right column before left in each row, as the zigzag requires.
                for (int col = right; col >= right - 1; col--) {
                    // The bit guard stops at the codeword count, leaving the remainder bits
                    // unread.
                    if (!function[row][col] && bits < codewords.length * 8) {
                        // A dark module is 1, flipped where the mask is set, hence the comparison.
                        if (modules[row][col] != masked(mask, row, col)) {
                            // Bits fill each codeword from its most significant bit.
                            codewords[bits >> 3] |= 0x80 >> (bits & 7);
                        }
                        bits++;
                    }
                }
            }
            upward = !upward;
        }
        return codewords;
    }

    /**
     * De-interleaves the blocks, corrects each one and returns the data codewords in order.
     */
    private int[] correct(int[] codewords, int level) throws DecodeException {
        int ec = QrTables.ecCodewords(version, level);
        int blocks = QrTables.blockCount(version, level);
        int dataTotal = codewords.length - ec * blocks;
        // e.g. 44 data codewords in 3 blocks: 14 each, with longFrom = 1 so the last 2 blocks hold
        // 15.
        int shortData = dataTotal / blocks;
        // the last dataTotal % blocks blocks hold one data codeword more
        int longFrom = blocks - dataTotal % blocks;

        int[][] block = new int[blocks][];
        for (int b = 0; b < blocks; b++) {
            block[b] = new int[shortData + (b >= longFrom ? 1 : 0) + ec];
        }
        int index = 0;
        // Data codewords are interleaved across blocks; the extra round i = shortData feeds only
        // the long blocks.
        for (int i = 0; i <= shortData; i++) {
            for (int b = 0; b < blocks; b++) {
                if (i < shortData || b >= longFrom) {
                    block[b][i] = codewords[index++];
                }
            }
        }
        for (int i = 0; i < ec; i++) {
            for (int b = 0; b < blocks; b++) {
                // EC codewords follow, interleaved the same way, into the tail of each block.
                block[b][block[b].length - ec + i] = codewords[index++];
            }
        }

        // Built with 17, the same mode number given to ResultFilter.
        BchDecoder decoder = new BchDecoder(17);
        int[] data = new int[dataTotal];
        index = 0;
        for (int b = 0; b < blocks; b++) {
            int[] word = block[b];
            int n = word.length;
            // decodeBlock takes the roots of the code as alpha^1..alpha^2t (as Data Matrix has them);
            // those of the QR Code generator are alpha^0..alpha^(2t-1). Multiplying the codeword of
            // degree p by alpha^-(p+1) maps one code onto the other, and back after correction.
            for (int j = 0; j < n; j++) {
                // e.g. n = 26: word[0] has degree 25 and is scaled by alpha^(255-26), that is
                // alpha^-26.
                word[j] = scale(word[j], 255 - (n - j));
            }
            // A negative count means the block could not be corrected, and the whole version
            // attempt fails.
            if (decoder.decodeBlock(word, n - ec, ec) < 0) {
                throw new DecodeException();
            }
            for (int j = 0; j < n - ec; j++) {
                // Undoes the scaling with alpha^(n-j), only for the data codewords kept.
                data[index++] = scale(word[j], n - j);
            }
        }
        return data;
    }

    private static int scale(int value, int power) {
        // 0 has no log, so it maps to 0; % 255 because alpha^255 = alpha^0.
        return value == 0 ? 0 : exp[(log[value] + power) % 255];
    }

    private int readBits(int count) throws DecodeException {
        // Running past the data throws rather than reading zeros.
        if (bitOffset + count > stream.length * 8) {
            throw new DecodeException();
        }
        int value = 0;
        for (int i = 0; i < count; i++, bitOffset++) {
            value = (value << 1) | ((stream[bitOffset >> 3] >> (7 - (bitOffset & 7))) & 1);
        }
        return value;
    }

    /**
     * Character count indicator length for a mode (1 numeric, 2 alphanumeric, 4 byte, 8 Kanji).
     */
    private int countBits(int mode) {
        // Versions 1-9, 10-26 and 27-40 widen the counts, e.g. numeric 10, 12 and 14 bits.
        int group = version <= 9 ? 0 : (version <= 26 ? 1 : 2);
        switch (mode) {
            case 1: return 10 + 2 * group;
            case 2: return 9 + 2 * group;
            case 4: return group == 0 ? 8 : 16;
            default: return 8 + 2 * group;
        }
    }

    /**
     * Reads the segments of the data bit stream. Bytes and Kanji (as their two Shift JIS bytes)
     * come out one char per byte.
     */
    private String parse(int[] data) throws DecodeException {
        stream = data;
        bitOffset = 0;
        StringBuffer text = new StringBuffer();
        boolean gs1 = false;

        // Fewer than 4 bits left ends the stream without a terminator.
        while (stream.length * 8 - bitOffset >= 4) {
            int mode = readBits(4);
            if (mode == 0) {
                break; // terminator
            }
            if (mode == 7) {
                // ECI designator of 1, 2 or 3 bytes; the bytes that follow are passed on as read
                int first = readBits(8);
                if ((first & 0x80) != 0) {
                    // A first byte starting 10 means 2 bytes (8 more bits), 11 means 3 (16 more).
                    readBits((first & 0x40) == 0 ? 8 : 16);
                }
            } else if (mode == 3) {
                // structured append: position, total - 1, parity
                structAppend = new int[3];
                // Stored 1-based, e.g. bits 0000 and 0011 give part 1 of 4.
                structAppend[0] = readBits(4) + 1;
                structAppend[1] = readBits(4) + 1;
                structAppend[2] = readBits(8);
            } else if (mode == 5) {
                // FNC1 in first position marks the data as GS1.
                gs1 = true;
            } else if (mode == 9) {
                readBits(8); // application indicator
                gs1 = true;
            } else if (mode == 1) {
                int count = readBits(countBits(1));
                for (; count >= 3; count -= 3) {
                    // Three digits per 10 bits; a tail of 2 digits takes 7 bits, of 1 digit 4.
                    append(text, readBits(10), 3);
                }
                if (count > 0) {
                    append(text, readBits(count == 2 ? 7 : 4), count);
                }
            } else if (mode == 2) {
                StringBuffer segment = new StringBuffer();
                int count = readBits(countBits(2));
                for (; count >= 2; count -= 2) {
                    // Two characters per 11 bits: value = 45 * first + second.
                    int pair = readBits(11);
                    appendAlphanumeric(segment, pair / 45);
                    appendAlphanumeric(segment, pair % 45);
                }
                if (count > 0) {
                    appendAlphanumeric(segment, readBits(6));
                }
                for (int i = 0; i < segment.length(); i++) {
                    char ch = segment.charAt(i);
                    // In GS1 data '%' stands for the GS separator and "%%" for '%'.
                    if (gs1 && ch == '%') {
                        if (i + 1 < segment.length() && segment.charAt(i + 1) == '%') {
                            i++;
                        } else {
                            ch = 0x1D;
                        }
                    }
                    text.append(ch);
                }
            } else if (mode == 4) {
                for (int count = readBits(countBits(4)); count > 0; count--) {
                    // One char per byte with no charset decoding, so ECI-designated data arrives
                    // the same way.
                    text.append((char) readBits(8));
                }
            } else if (mode == 8) {
                for (int count = readBits(countBits(8)); count > 0; count--) {
                    int value = readBits(13);
                    // 13 bits hold 0xC0 * high + low, e.g. 1 gives 0x8141; a high byte of 0x1F or
                    // more lands from 0xE040 on.
                    value = ((value / 0xC0) << 8) | (value % 0xC0);
                    value += value < 0x1F00 ? 0x8140 : 0xC140;
                    text.append((char) (value >> 8));
                    text.append((char) (value & 0xFF));
                }
            } else {
                // An unknown mode indicator fails this version attempt.
                throw new DecodeException();
            }
        }

        return text.toString();
    }

    private static void append(StringBuffer text, int value, int digits) throws DecodeException {
        // 10 bits reach 1023, so 1000..1023 are rejected; likewise 100..127 for 7 bits and 10..15
        // for 4.
        if (value >= (digits == 3 ? 1000 : (digits == 2 ? 100 : 10))) {
            throw new DecodeException();
        }
        // Adding 1000 and dropping the leading 1 keeps leading zeros: 7 -> "1007" -> "007".
        String s = Integer.toString(value + (digits == 3 ? 1000 : (digits == 2 ? 100 : 10)));
        text.append(s.substring(1));
    }

    private static void appendAlphanumeric(StringBuffer text, int value) throws DecodeException {
        // 11 bits reach 2047, so pair / 45 can be 45, which has no character.
        if (value >= 45) {
            throw new DecodeException();
        }
        text.append(alphanumeric.charAt(value));
    }
}
