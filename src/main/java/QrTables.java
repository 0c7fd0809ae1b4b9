/**
 * QR Code tables from ISO/IEC 18004: alignment pattern positions and error correction blocks.
 */
public final class QrTables {

    // Spacing of the alignment patterns after the first one at 6, by version (Table E.1); below
    // version 7 there is only the one at dimension - 7.
    private static final int[] alignmentSteps = {
            0, 0, 0, 0, 0, 0, 0, 16, 18, 20, 22, 24, 26, 28, 20, 22, 24, 24, 26, 28, 28,
            22, 24, 24, 26, 26, 28, 28, 24, 24, 26, 26, 26, 28, 28, 24, 26, 26, 26, 28, 28
    };

    // Error correction blocks by version (Table 9), four pairs per version for levels L, M, Q, H:
    // error correction codewords per block, number of blocks.
    private static final int[] ecBlocks = {
            7, 1, 10, 1, 13, 1, 17, 1,          10, 1, 16, 1, 22, 1, 28, 1,
            15, 1, 26, 1, 18, 2, 22, 2,         20, 1, 18, 2, 26, 2, 16, 4,
            26, 1, 24, 2, 18, 4, 22, 4,         18, 2, 16, 4, 24, 4, 28, 4,
            20, 2, 18, 4, 18, 6, 26, 5,         24, 2, 22, 4, 22, 6, 26, 6,
            30, 2, 22, 5, 20, 8, 24, 8,         18, 4, 26, 5, 24, 8, 28, 8,
            20, 4, 30, 5, 28, 8, 24, 11,        24, 4, 22, 8, 26, 10, 28, 11,
            26, 4, 22, 9, 24, 12, 22, 16,       30, 4, 24, 9, 20, 16, 24, 16,
            22, 6, 24, 10, 30, 12, 24, 18,      24, 6, 28, 10, 24, 17, 30, 16,
            28, 6, 28, 11, 28, 16, 28, 19,      30, 6, 26, 13, 28, 18, 28, 21,
            28, 7, 26, 14, 26, 21, 26, 25,      28, 8, 26, 16, 30, 20, 28, 25,
            28, 8, 26, 17, 28, 23, 30, 25,      28, 9, 28, 17, 30, 23, 24, 34,
            30, 9, 28, 18, 30, 25, 30, 30,      30, 10, 28, 20, 30, 27, 30, 32,
            26, 12, 28, 21, 30, 29, 30, 35,     28, 12, 28, 23, 28, 34, 30, 37,
            30, 12, 28, 25, 30, 34, 30, 40,     30, 13, 28, 26, 30, 35, 30, 42,
            30, 14, 28, 28, 30, 38, 30, 45,     30, 15, 28, 29, 30, 40, 30, 48,
            30, 16, 28, 31, 30, 43, 30, 51,     30, 17, 28, 33, 30, 45, 30, 54,
            30, 18, 28, 35, 30, 48, 30, 57,     30, 19, 28, 37, 30, 51, 30, 60,
            30, 19, 28, 38, 30, 53, 30, 63,     30, 20, 28, 40, 30, 56, 30, 66,
            30, 21, 28, 43, 30, 59, 30, 70,     30, 22, 28, 45, 30, 62, 30, 74,
            30, 24, 28, 47, 30, 65, 30, 77,     30, 25, 28, 49, 30, 68, 30, 81
    };

    private QrTables() {
    }

    /**
     * Alignment patterns per row and column, counting the finder corners.
     */
    public static int alignmentGridSize(int version) {
        // Versions 1 to 6 give 2, versions 7 to 13 give 3, and version 14 gives 4.
        return version / 7 + 2;
    }

    /**
     * Row and column coordinates of the alignment pattern centres (version 2 and up).
     */
    public static int[] alignmentPositions(int version) {
        int n = alignmentGridSize(version);
        // This equals dimension - 7 because dimension is 17 + 4 * version; version 7 gives 38.
        int last = 10 + 4 * version;
        // The version indexes the table directly, so it must be 0 to 40.
        int step = alignmentSteps[version];
        int[] positions = new int[n];
        positions[0] = 6;
        for (int k = 1; k < n; k++) {
            // Positions count back from the last one by whole steps, so only the gap after 6 can
            // be shorter; version 7 gives 6, 22, 38.
            positions[k] = last - (n - 1 - k) * step;
        }
        return positions;
    }

    /**
     * Module coordinates of the grid point (col, row); the three corners that hold a finder
     * pattern give its centre.
     */
    public static Point2 alignmentPoint(int version, int col, int row) {
        int last = alignmentGridSize(version) - 1;
        int dimension = 17 + 4 * version;
        if (col == 0 && row == 0) {
            // A finder centre is 3 modules in from each edge; version 2 (dimension 25) puts the
            // top right one at column 21.
            return new Point2(3, 3);
        }
        if (col == last && row == 0) {
            return new Point2(dimension - 4, 3);
        }
        if (col == 0 && row == last) {
            return new Point2(3, dimension - 4);
        }
        // The fourth corner and every inner grid point are alignment centres, taken from the same
        // positions for columns and rows.
        int[] positions = alignmentPositions(version);
        return new Point2(positions[col], positions[row]);
    }

    /**
     * Error correction codewords per block for a version and level (0 = L, 1 = M, 2 = Q, 3 = H).
     */
    public static int ecCodewords(int version, int level) {
        // Each version takes 8 entries starting at (version - 1) * 8; version 2, level M reads
        // index 10, giving 16.
        return ecBlocks[(version - 1) * 8 + level * 2];
    }

    /**
     * Number of blocks for a version and level.
     */
    public static int blockCount(int version, int level) {
        // The block count sits just after its codeword count; version 2, level M reads index 11,
        // giving 1.
        return ecBlocks[(version - 1) * 8 + level * 2 + 1];
    }
}
