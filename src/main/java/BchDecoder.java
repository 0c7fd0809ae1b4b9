// Simple BCH-like error correction decoder for QR blocks
public final class BchDecoder {

    // Block layout tables (data length, check length, interleave count), indexed by table index
    private static final int[] dataLengths = {
            3, 5, 8, 12, 18, 22, 30, 36, 44, 62, 86, 114, 144, 174, 102, 140, 92,
            114, 144, 174, 136, 175, 163, 156, 5, 10, 16, 22, 32, 49
    };
    /**
     * Number of check symbols per table entry; the decoders pass half of it as nr, and
     * computeSyndromes fills 2*nr syndromes for an nr-row system.
     */
    private static final int[] checkLengths = {
            5, 7, 10, 12, 14, 18, 20, 24, 28, 36, 42, 48, 56, 68, 42, 56, 36, 48,
            56, 68, 56, 68, 62, 62, 7, 11, 14, 18, 24, 28
    };
    /**
     * Codewords per table entry; decode reads symbol j of codeword c at data[c + j * interleave],
     * so the codewords' symbols alternate in one array.
     */
    private static final int[] interleave = {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 4, 4, 4, 4, 6, 6, 8,
            10, 1, 1, 1, 1, 1, 1
    };

    /**
     * expTable[e] is the field element for exponent e, from 0 to order-1, and logTable is its
     * inverse; logTable[0] stays 0, the same as the log of 1, so every user tests for a zero
     * symbol before taking its log.
     */
    private int[] expTable;
    private int[] logTable;
    /**
     * XORed into the doubled element whenever it grows past order while the tables are built.
     */
    private int primitive;
    private final int maxLog;
    /**
     * Count of nonzero field elements; computeSyndromes also uses it as the exponent marker for a
     * zero symbol, and an error position of 0 stands for it.
     */
    private final int order;
    private final int fieldSize;
    private final int fieldSizeCopy;
    /**
     * Row stride of matrix and the length of errorValues and errorPositions, so at most this many
     * errors are handled per codeword.
     */
    private final int errorCapacity;
    private int[] work;
    private int[] syndromes;
    /**
     * Flat augmented matrix: row r, column c lives at c + errorCapacity * r, and for n unknowns
     * the right-hand side sits in column n.
     */
    private int[] matrix;
    private int[] errorValues;
    private int[] errorPositions;
    private int currentN;

    /**
     * Symbology 5 and 17 select a 256-element field with capacity 37 and differ only in the
     * reduction value; any other value gives a 64-element field with capacity 4.
     */
    public BchDecoder(int symbology) {
        if (symbology == 5) {
            primitive = 0x12D;
            maxLog = 254;
            order = 255;
            fieldSize = 256;
            errorCapacity = 37;
        } else if (symbology == 17) {
            primitive = 0x11D;
            maxLog = 254;
            order = 255;
            fieldSize = 256;
            errorCapacity = 37;
        } else {
            primitive = 67;
            maxLog = 62;
            order = 63;
            fieldSize = 64;
            errorCapacity = 4;
        }

        fieldSizeCopy = fieldSize;
        expTable = new int[order];
        logTable = new int[fieldSize];

        for (int i = 0; i < fieldSize; i++) {
            logTable[i] = 0;
        }

        // Each step doubles the element and reduces it once it passes order; in the 64-element
        // field the values run 1, 2, 4, 8, 16, 32, then 64 ^ 67 = 3, so expTable[6] is 3 and
        // logTable[3] is 6.
        for (int element = 0, maskExp = 1; element < order; element++) {
            expTable[element] = maskExp;
            logTable[maskExp] = element;
            maskExp <<= 1;
            if (maskExp > order) {
                maskExp ^= primitive;
            }
        }

        // Allocated once and reused by every call, so each decode overwrites the state left by the
        // previous one.
        work = new int[fieldSizeCopy];
        syndromes = new int[fieldSizeCopy];
        matrix = new int[errorCapacity * (errorCapacity + 10)];
        errorValues = new int[errorCapacity];
        errorPositions = new int[errorCapacity];
    }

    // Decode a full block (table index allows interleaving)
    public final int decode(int[] data, int tableIndex) {
        int n;
        int totalErrors = 0;
        int n2 = n = dataLengths[tableIndex];

        int syndCount = checkLengths[tableIndex];
        int intrlvs = interleave[tableIndex];
        // Each interleaved codeword is corrected on its own; a -1 return stops at once, leaving
        // earlier codewords already corrected in data.
        for (int code = 0; code < intrlvs; ++code) {
            // From the ninth codeword on the data length is one smaller; with 10 codewords,
            // codewords 8 and 9 have n - 1 data symbols.
            if (code == 8) {
                --n;
                n2 = n;
            }
            currentN = n2 + syndCount;

            computeSyndromes(data, currentN, syndCount / 2, intrlvs, code);
            // The rank of the syndrome system is taken as the error count; rank 0 leaves the
            // codeword untouched.
            int nrErrors = gaussianEliminate(syndCount / 2);
            if (nrErrors > 0) {
                if (matrix[0] == 0) {
                    return -1;
                }

                // Back substitution here yields the error-locator coefficients, kept in
                // errorValues until the magnitudes replace them.
                computeErrorValues(nrErrors);
                boolean successful = findErrorLocations(nrErrors) != 0;
                if (!successful) {
                    return -1;
                }

                // The rebuilt system must reach full rank before the error magnitudes can be
                // solved.
                buildMatrix(nrErrors);

                if (gaussianEliminate(nrErrors) != nrErrors) {
                    return -1;
                }

                computeErrorValues(nrErrors);
                for (int j = 0; j < nrErrors; ++j) {
                    // Positions count back from the end of the codeword, 0 meaning order; with
                    // currentN 26 and position 3 the symbol at index 23, data[code + 23 *
                    // intrlvs], is changed.
                    int index = currentN - (errorPositions[j] != 0 ? errorPositions[j] : order);
                    data[code + index * intrlvs] ^= errorValues[j];
                }
            }

            totalErrors += nrErrors;
        }
        return totalErrors;
    }

    // Decode a single block
    public final int decodeBlock(int[] block, int dataLength, int checkLength) {

        int n = 0;
        int syndCount = checkLength;
        // A single pass with offset 0 and step 1: the same steps as decode for one codeword whose
        // lengths come from the arguments.
        for (int code = 0; code < 1; ++code) {
            currentN = dataLength + syndCount;

            computeSyndromes(block, currentN, syndCount / 2, 1, code);
            int errors = gaussianEliminate(syndCount / 2);

            if (errors > 0) {
                if (matrix[0] == 0) {
                    return -1;
                }

                computeErrorValues(errors);
                boolean ok = findErrorLocations(errors) != 0;

                if (!ok) {
                    return -1;
                }

                buildMatrix(errors);

                if (gaussianEliminate(errors) != errors) {
                    return -1;
                }

                computeErrorValues(errors);

                for (int j = 0; j < errors; ++j) {
                    int position = currentN - (errorPositions[j] != 0 ? errorPositions[j] : order);
                    block[code + position] ^= errorValues[j];
                }
            }

            n += errors;
        }
        return n;
    }

    /**
     * Symbol j carries exponent nData - j, so the first symbol has the highest power, and syndrome
     * i takes each term to the power i+1.
     */
    private void computeSyndromes(int[] data, int nData, int nr, int step, int offset) {
        int powerCache;
        int i, j;

        for (j = 0; j < nData; ++j) {
            // logTable cannot tell zero from one, so a zero symbol gets the marker order and is
            // skipped below.
            powerCache = data[offset + j * step] == 0 ? order : logTable[data[offset + j * step]];
            if (powerCache != order) {
                powerCache += nData - j;
                if (powerCache > maxLog) {
                    powerCache -= order;
                }
            }
            work[j] = powerCache;
        }

        for (i = 0; i < (nr << 1); ++i) {
            syndromes[i] = 0;

            for (j = 0; j < nData; ++j) {
                if (work[j] != order) {
                    syndromes[i] ^= expTable[work[j]];
                    work[j] += nData - j;

                    if (work[j] > maxLog) {
                        work[j] -= order;
                    }
                }
            }
        }

        // Row i takes syndromes i to i+nr, shifting one syndrome per row, so column nr holds the
        // right-hand side.
        for (i = 0, j = 0; j < errorCapacity * nr; j += errorCapacity, ++i) {
            for (int k = 0; k <= nr; ++k) {
                matrix[j + k] = syndromes[i + k];
            }
        }
    }

    // Gaussian elimination on GF(2^m)
    private int gaussianEliminate(int nrecd) {
        // i walks the columns and j the pivot rows; the right-hand side in column nrecd is carried
        // through swaps and reductions.
        int i = 0;
        int j = 0;

        while (i < nrecd) {
            hrow:
            {
                if (matrix[i + errorCapacity * j] == 0) {
                    // zero pivot: swap in a lower row with a non-zero entry
                    int k = j + 1;
                    while (k < nrecd) {
                        if (matrix[i + errorCapacity * k] == 0) {
                            k++;
                            continue;
                        }
                        for (int col = i; col <= nrecd; col++) {
                            int temp = matrix[col + errorCapacity * k];
                            matrix[col + errorCapacity * k] = matrix[col + errorCapacity * j];
                            matrix[col + errorCapacity * j] = temp;
                        }
                        break;
                    }

                    // With no nonzero entry left in column i, j is held back so the next column
                    // reuses this row; the returned j is then the rank, e.g. 2 for three columns
                    // with one empty.
                    if (k == nrecd) {
                        j--;
                        break hrow;
                    }
                }

                // XOR is subtraction here, so adding the scaled pivot row clears column i below
                // the pivot.
                for (int k = j + 1; k < nrecd; k++) {
                    if (matrix[i + errorCapacity * k] != 0) {
                        int factor = gfDivide(matrix[i + errorCapacity * k], matrix[i + errorCapacity * j]);
                        matrix[i + errorCapacity * k] = 0;

                        for (int l = i + 1; l <= nrecd; l++) {
                            int k1 = gfMultiply(factor, matrix[l + errorCapacity * j]);
                            matrix[l + errorCapacity * k] ^= k1;
                        }
                    }

                }
            }

            i++;
            j++;
        }

        return j;
    }

    private int gfMultiply(int x, int y) {
        if (x == 0 || y == 0) {
            return 0;
        }
        x = logTable[x] + logTable[y];

        // Log sums reach at most 2*maxLog, so one subtraction of order brings them back into table
        // range.
        return expTable[x > maxLog ? x - order : x];
    }

    private int gfDivide(int x, int y) {
        if (x == 0) {
            return 0;
        }
        if (y == 0) {
            return 0;
        }
        int z = logTable[x] - logTable[y];

        // The log difference lies between -maxLog and maxLog; dividing by a higher power wraps,
        // e.g. exponent 2 over exponent 10 in the 64-element field gives -8 + 63 = 55.
        if (z < 0) {
            z += order;
        }
        if (z > maxLog) {
            z -= order;
        }

        return expTable[z];
    }

    /**
     * Solves the upper-triangular system from the last row upward, each unknown using those
     * already solved below it.
     */
    private void computeErrorValues(int nrErrors) {
        for (int kk = nrErrors - 1; kk >= 0; kk--) {
            int tmp = matrix[nrErrors + errorCapacity * kk];

            for (int ll = nrErrors - 1; ll > kk; ll--) {
                int k = gfMultiply(errorValues[ll], matrix[ll + errorCapacity * kk]);
                tmp ^= k;
            }

            errorValues[kk] = gfDivide(tmp, matrix[kk + errorCapacity * kk]);
        }
    }

    /**
     * Evaluates the error-locator polynomial at each position from 1 to currentN and records every
     * root; returns 1 only once nrErrors roots are found.
     */
    private int findErrorLocations(int nrErrors) {
        int n = 1;

        int count = 0;
        int[] elpCache = new int[errorCapacity];
        for (int i = 0; i < nrErrors; ++i) {
            // -1 marks a zero coefficient, which adds no term
            elpCache[i] = errorValues[nrErrors - 1 - i] == 0 ? -1 : logTable[errorValues[nrErrors - 1 - i]];
        }

        for (int counter = 1; counter <= currentN; counter++) {
            n = 1;

            for (int i = 0; i < nrErrors; i++) {
                if (elpCache[i] < 0) {
                    continue;
                }
                // Subtracting i+1 moves term i to the next position, while n restarts from the
                // constant term 1.
                elpCache[i] -= i + 1;
                if (elpCache[i] < 0) {
                    elpCache[i] += order;
                }
                n ^= expTable[elpCache[i]];
            }

            if (n == 0) {
                // Position order is stored as 0; decode maps 0 back to order when locating the
                // symbol.
                errorPositions[count] = counter < order ? counter : 0;
                count++;
                if (count >= nrErrors) {
                    break;
                }
            }
        }

        if (count >= nrErrors) {
            return 1;
        }
        return 0;
    }

    /**
     * Row m, column k gets the generator to the power (m+1) times position k, and column nr gets
     * syndrome m; solving it gives the error magnitudes.
     */
    private void buildMatrix(int nr) {
        int[] alphas = new int[errorCapacity];
        int[] arg = new int[errorCapacity];

        for (int m = 0; m < nr; ++m) {
            alphas[m] = arg[m] = errorPositions[m];
        }

        for (int m = 0; m < nr; ++m) {
            int k;
            for (k = 0; k < nr; ++k) {
                matrix[k + errorCapacity * m] = expTable[arg[k]];

                arg[k] += alphas[k];

                if (arg[k] > maxLog) {
                    arg[k] -= order;
                }
            }

            // The inner loop leaves k equal to nr, the right-hand-side column that
            // gaussianEliminate and computeErrorValues read.
            matrix[k + errorCapacity * m] = syndromes[m];
        }
    }
}
