/*
 * Filters packed RGB images. sharpen and denoise slide a window of per-column sums down the image
 * one row at a time, and for each row keep a running sum across those column sums to get the
 * window total at every pixel. sharpen uses a 9x9 window for an unsharp mask; denoise uses a 3x3
 * window of sums and squared sums for a variance-weighted blend. resize picks the nearest source
 * pixel for each destination pixel by drawing through a one-pixel clip. The two filters build
 * their output with alpha processing off.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFilters {
    /**
     * Each output channel is in + gain*(in - mean of the 9x9 window), clamped to 0..255.
     */
    public static Image sharpen(Image sourceImage, float gain, int tileSize) {
        int h = sourceImage.getHeight();
        int w = sourceImage.getWidth();
        int[] input = new int[w * h];
        int[] output = new int[w * h];
        int[] buffR = new int[w];
        int[] buffG = new int[w];
        int[] buffB = new int[w];
        int tR = 0, tG = 0, tB = 0;
        // 81 is the 9x9 window; the divisor stays 81 at every pixel.
        float count = (2 * 4 + 1) * (2 * 4 + 1);

        sourceImage.getRGB(input, 0, w, 0, 0, w, h);
        for (int j = 0; j < h; j++) {
            // On the first row the column sums are seeded with rows 0 to 3; negative rows give a
            // negative k and are skipped.
            if (j == 0) {
                for (int i = -4; i < w + 4; i++) {
                    if (i < 0 || i >= w)
                        continue;
                    buffR[i] = buffG[i] = buffB[i] = 0;
                    for (int n = -4; n <= 4 - 1; n++) {
                        int k = i + n * w;
                        if (k < 0 || k >= input.length)
                            continue;
                        int p = input[k];
                        int r = (p >> 16) & 0x000000FF;
                        int g = (p >> 8) & 0x000000FF;
                        int b = p & 0x000000FF;
                        buffR[i] += r;
                        buffG[i] += g;
                        buffB[i] += b;
                    }
                }
            }
            // Adds row j+4 before row j is computed, so column sums then span rows j-4 to j+4;
            // rows past the bottom fail the k bound and add nothing.
            for (int i = -4; i < w + 4; i++) {
                if (i < 0 || i >= w)
                    continue;
                int k = i + (j + 4) * w;
                if (k < 0 || k >= input.length)
                    continue;
                int p = input[k];
                int r = (p >> 16) & 0x000000FF;
                int g = (p >> 8) & 0x000000FF;
                int b = p & 0x000000FF;
                buffR[i] += r;
                buffG[i] += g;
                buffB[i] += b;
            }
            int idx = j * w;
            for (int i = 0; i < w; i++) {
                // The horizontal sum restarts from columns 0 to 3 on each row; column 4 is added
                // just below, giving columns 0 to 4 for pixel 0.
                if (i == 0) {
                    tR = tG = tB = 0;
                    // prime the running sums with the leading columns
                    for (int n = -4; n <= 4 - 1; n++) {
                        if (n < 0)
                            continue;
                        tR += buffR[n];
                        tG += buffG[n];
                        tB += buffB[n];
                    }
                }
                // Near the right edge no column enters the window; the pixel is still computed.
                if (i + 4 >= 0 && i + 4 < w) {
                    tR += buffR[i + 4];
                    tG += buffG[i + 4];
                    tB += buffB[i + 4];
                }

                float r = tR / count;
                float g = tG / count;
                float b = tB / count;

                int k = idx + i;
                int p = input[k];
                int ir = (p >> 16) & 0x000000FF;
                int ig = (p >> 8) & 0x000000FF;
                int ib = p & 0x000000FF;

                // Example: input 150, window mean 130, gain 0.5 give 150 + 0.5*20 = 160; the int
                // cast truncates before clamping.
                int or = (int) (ir + gain * (ir - r));
                int og = (int) (ig + gain * (ig - g));
                int ob = (int) (ib + gain * (ib - b));

                int nr = clamp(or);
                int ng = clamp(og);
                int nb = clamp(ob);

                // The top byte stays zero, and with processAlpha false the created image is fully
                // opaque.
                output[k] = (nr << 16) | (ng << 8) | nb;
                // Column i-4 then leaves the sum, so the next pixel sees columns i-3 to i+5.
                if (i - 4 < 0 || i - 4 >= w)
                    continue;
                tR -= buffR[i - 4];
                tG -= buffG[i - 4];
                tB -= buffB[i - 4];
            }

            // The last row needs no removal step since no row follows it.
            if (j == h - 1)
                continue;
            for (int i = -4; i < w + 4; i++) {
                if (i < 0 || i >= w)
                    continue;
                // Removes row j-4 so that, after row j+5 is added on the next pass, the column
                // sums cover rows j-3 to j+5.
                int k = i + (j - 4) * w;
                if (k < 0 || k >= input.length)
                    continue;
                int p = input[k];
                int r = (p >> 16) & 0x000000FF;
                int g = (p >> 8) & 0x000000FF;
                int b = p & 0x000000FF;
                buffR[i] -= r;
                buffG[i] -= g;
                buffB[i] -= b;
            }
        }
        return Image.createRGBImage(output, w, h, false);
    }

    /**
     * Each channel moves from the 3x3 window mean toward the input in proportion to the local
     * variance; a larger strength needs more variance to keep detail.
     */
    public static Image denoise(Image sourceImage, float strength, int tileSize) {
        int h = sourceImage.getHeight();
        int w = sourceImage.getWidth();
        int[] input = new int[w * h];
        int[] output = new int[w * h];
        int[] buffR = new int[w];
        int[] buffG = new int[w];
        int[] buffB = new int[w];
        int[] buffZ = new int[w];
        int[] buffY = new int[w];
        int[] buffX = new int[w];
        int tR = 0, tG = 0, tB = 0;
        int tZ = 0, tY = 0, tX = 0;
        float count = (2 * 1 + 1) * (2 * 1 + 1);
        // filter is strength squared and scales the mean in the weight's denominator.
        float filter = strength * strength;

        sourceImage.getRGB(input, 0, w, 0, 0, w, h);
        for (int j = 0; j < h; j++) {
            // Column sums start from row 0 alone; row -1 gives a negative k and is skipped.
            if (j == 0) {
                for (int i = -1; i < w + 1; i++) {
                    if (i < 0 || i >= w)
                        continue;
                    buffR[i] = buffG[i] = buffB[i] = 0;
                    buffZ[i] = buffY[i] = buffX[i] = 0;
                    for (int n = -1; n <= 1 - 1; n++) {
                        int k = i + n * w;
                        if (k < 0 || k >= input.length)
                            continue;
                        int p = input[k];
                        int r = (p >> 16) & 0x000000FF;
                        int g = (p >> 8) & 0x000000FF;
                        int b = p & 0x000000FF;
                        buffR[i] += r;
                        buffG[i] += g;
                        buffB[i] += b;
                        // Squared sums feed the variance; nine squares of at most 255 total
                        // 585225, well inside int range.
                        buffZ[i] += r * r;
                        buffY[i] += g * g;
                        buffX[i] += b * b;
                    }
                }
            }
            for (int i = -1; i < w + 1; i++) {
                if (i < 0 || i >= w)
                    continue;
                // Adds row j+1 so column sums span rows j-1 to j+1 for row j.
                int k = i + (j + 1) * w;
                if (k < 0 || k >= input.length)
                    continue;
                int p = input[k];
                int r = (p >> 16) & 0x000000FF;
                int g = (p >> 8) & 0x000000FF;
                int b = p & 0x000000FF;
                buffR[i] += r;
                buffG[i] += g;
                buffB[i] += b;
                buffZ[i] += r * r;
                buffY[i] += g * g;
                buffX[i] += b * b;
            }
            int idx = j * w;
            for (int i = 0; i < w; i++) {
                if (i == 0) {
                    tR = tG = tB = tZ = tY = tX = 0;
                    // prime the running sums with the leading column
                    for (int n = -1; n <= 1 - 1; n++) {
                        if (n < 0)
                            continue;
                        tR += buffR[n];
                        tG += buffG[n];
                        tB += buffB[n];
                        tZ += buffZ[n];
                        tY += buffY[n];
                        tX += buffX[n];
                    }
                }
                // At the last column no column enters the window; the pixel is still computed.
                if (i + 1 >= 0 && i + 1 < w) {
                    tR += buffR[i + 1];
                    tG += buffG[i + 1];
                    tB += buffB[i + 1];
                    tZ += buffZ[i + 1];
                    tY += buffY[i + 1];
                    tX += buffX[i + 1];
                }

                float rr = tZ / count;
                float gg = tY / count;
                float bb = tX / count;
                float r = tR / count;
                float g = tG / count;
                float b = tB / count;
                // Variance is mean of squares minus squared mean: six pixels of 100 and three of
                // 130 give mean 110, mean square 12300, variance 200.
                float varR = rr - r * r;
                float varG = gg - g * g;
                float varB = bb - b * b;

                int k = idx + i;
                int p = input[k];
                // Worked red blend: strength 2 gives filter 4; mean 110 and variance 200 give
                // weight 200/(200+440) = 0.3125, so input 130 becomes 110 + 0.3125*20 = 116.25,
                // truncated to 116.
                int ir = (p >> 16) & 0x000000FF;
                int ig = (p >> 8) & 0x000000FF;
                int ib = p & 0x000000FF;

                // Weight = var/(var + filter*mean). A flat area (var 0) goes to the mean and a
                // busy area keeps the input.
                int or = (int) (r + (varR == 0 ? 0 : varR / (varR + filter * r)) * (ir - r));
                int og = (int) (g + (varG == 0 ? 0 : varG / (varG + filter * g)) * (ig - g));
                int ob = (int) (b + (varB == 0 ? 0 : varB / (varB + filter * b)) * (ib - b));

                int nr = clamp(or);
                int ng = clamp(og);
                int nb = clamp(ob);

                output[k] = (nr << 16) | (ng << 8) | nb;
                // Column i-1 leaves the horizontal sum after pixel i.
                if (i - 1 < 0 || i - 1 >= w)
                    continue;
                tR -= buffR[i - 1];
                tG -= buffG[i - 1];
                tB -= buffB[i - 1];
                tZ -= buffZ[i - 1];
                tY -= buffY[i - 1];
                tX -= buffX[i - 1];
            }

            if (j == h - 1)
                continue;
            for (int i = -1; i < w + 1; i++) {
                if (i < 0 || i >= w)
                    continue;
                // Removes row j-1 so the next row's column sums cover rows j to j+2.
                int k = i + (j - 1) * w;
                if (k < 0 || k >= input.length)
                    continue;
                int p = input[k];
                int r = (p >> 16) & 0x000000FF;
                int g = (p >> 8) & 0x000000FF;
                int b = p & 0x000000FF;
                buffR[i] -= r;
                buffG[i] -= g;
                buffB[i] -= b;
                buffZ[i] -= r * r;
                buffY[i] -= g * g;
                buffX[i] -= b * b;
            }
        }
        return Image.createRGBImage(output, w, h, false);
    }

    /**
     * Limits a channel to 0..255, e.g. 300 becomes 255 and -12 becomes 0.
     */
    private static int clamp(int p) {
        if (p < 0)
            return 0;
        if (p > 255)
            return 255;
        return p;
    }

    /**
     * Destination pixel (x, y) shows source pixel (x*sw/dw, y*sh/dh) by integer division; e.g. sw
     * 200, dw 100, x 10 picks source column 20. Costs one clipped drawImage per destination pixel.
     */
    public static Image resize(Image src, int dw, int dh) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        Image dst = Image.createImage(dw, dh);
        Graphics g = dst.getGraphics();
        int clipX = 0;
        int clipY = 0;
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                g.setClip(clipX + x, clipY + y, 1, 1);
                // Drawing the whole source at x - x*sw/dw puts source column x*sw/dw onto column
                // x, and the 1x1 clip keeps only that pixel.
                g.drawImage(src, clipX + x - x * sw / dw, clipY + y - y * sh
                        / dh, Graphics.LEFT | Graphics.TOP);
            }
        }
        return dst;
    }
}
