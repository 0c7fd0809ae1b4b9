/**
 * Turns a grayscale BitMatrix into a two-level matrix by comparing each pixel with the mean of the
 * square window of side 2*blockSize+1 around it. The constructor does all the work once:
 * computeMask builds horizontal window sums per row, then slides a running vertical sum down the
 * image and stores 1 for each pixel darker than about 95% of its local mean. After that the
 * getters read only the stored mask, reporting marked pixels as 0 and all others as 255.
 */
public final class AdaptiveMask implements BitMatrix {
    private byte[][] mask;
    private int width;
    private int height;

    public AdaptiveMask(BitMatrix image, int blockSize) {
        height = image.getHeight();
        width = image.getWidth();
        // height and width must be set first, because computeMask sizes its arrays and bounds its
        // loops from these fields.
        mask = computeMask(image, blockSize);
    }

    private byte[][] computeMask(BitMatrix image, int blockSize) {
        byte[][] result = new byte[height][width];
        // rowSums[y][x] holds the sum of the windowSize pixels of row y centred on x; columns
        // before blockSize reuse the window centred on blockSize, and columns from
        // width-blockSize-1 on reuse the window centred there.
        int[][] rowSums = new int[height][width];
        int[] rowBuffer = new int[width];
        int windowSize = blockSize * 2 + 1;
        
        // The window must fit inside the image in both directions, otherwise the global-mean path
        // below is used; with blockSize 20 the window is 41, so an image 41 pixels wide or high
        // falls back.
        if (width > windowSize && height > windowSize) {
            // Horizontal window sums for each row
            for (int y = 0; y < height; y++) {
                image.getRow(y, rowBuffer);
                int sum = 0;
                for (int x = 0; x < windowSize; x++) {
                    sum += rowBuffer[x];
                }
                for (int x = 0; x < blockSize; x++) {
                    rowSums[y][x] = sum;
                }
                int end = width - blockSize - 1;
                int startIdx = 0;
                int endIdx = windowSize;
                for (int x = blockSize; x < end; x++) {
                    rowSums[y][x] = sum;
                    sum = sum - rowBuffer[startIdx++] + rowBuffer[endIdx++];
                }
                for (int x = end; x < width; x++) {
                    rowSums[y][x] = sum;
                }
            }
            
            // Column sums over the first window of rows
            int[] colSums = new int[width];
            int area = windowSize * windowSize;
            for (int y = 0; y < windowSize; y++) {
                for (int x = 0; x < width; x++) {
                    colSums[x] += rowSums[y][x];
                }
            }
            
            // Top border
            for (int y = 0; y < blockSize; y++) {
                // Rows above blockSize are tested against the first full vertical window, the same
                // clamping used for columns.
                image.getRow(y, rowBuffer);
                for (int x = 0; x < width; x++) {
                    // Compares pixel with 0.95 times the window mean without dividing: with
                    // blockSize 20 the area is 1681, a window of all 200s gives colSums 336200 and
                    // a bound of 319390, so only pixels up to 189 are marked.
                    if (rowBuffer[x] * area < colSums[x] * 19 / 20) {
                        result[y][x] = 1;
                    }
                }
            }
            
            // Main area
            int end = height - blockSize - 1;
            int oldY = 0;
            int newY = windowSize;
            for (int y = blockSize; y < end; y++) {
                image.getRow(y, rowBuffer);
                for (int x = 0; x < width; x++) {
                    if (rowBuffer[x] * area < colSums[x] * 19 / 20) {
                        result[y][x] = 1;
                    }
                    // After row y is tested, the vertical window moves down one row so the next
                    // row sees the sum centred on it; newY reaches height-1 on the last pass.
                    colSums[x] -= rowSums[oldY][x];
                    colSums[x] += rowSums[newY][x];
                }
                oldY++;
                newY++;
            }
            
            // Bottom border
            for (int y = end; y < height; y++) {
                image.getRow(y, rowBuffer);
                for (int x = 0; x < width; x++) {
                    if (rowBuffer[x] * area < colSums[x] * 19 / 20) {
                        result[y][x] = 1;
                    }
                }
            }
            
            return result;
        }
        
        // Small image case - use global mean
        int sum = 0;
        for (int y = 0; y < height; y++) {
            image.getRow(y, rowBuffer);
            for (int x = 0; x < width; x++) {
                sum += rowBuffer[x];
            }
        }
        // The fallback threshold is the plain mean of all pixels, with no 95% factor, and pixels
        // strictly below it are marked; zero width or height makes this division throw
        // ArithmeticException.
        int globalMean = sum / (height * width);
        
        for (int y = 0; y < height; y++) {
            image.getRow(y, rowBuffer);
            for (int x = 0; x < width; x++) {
                result[y][x] = rowBuffer[x] < globalMean ? (byte)1 : (byte)0;
            }
        }
        
        return result;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getPixel(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            // Coordinates outside the image read as light, the same as a 0 in the mask.
            return 255;
        }
        byte val = mask[y][x];
        return (val != 0) ? 0 : 255;
    }

    public final void getRow(int y, int[] dest) {
        for (int i = 0; i < width; i++) {
            dest[i] = getPixel(i, y);
        }
    }

    public final void getColumn(int x, int[] dest) {
        for (int y = 0; y < height; y++) {
            dest[y] = getPixel(x, y);
        }
    }
}
