/*
 * Wraps a MIDP Image as a BitMatrix of grayscale values 0 to 255, converted once in the
 * constructor; every later read comes from the int array.
 */
import javax.microedition.lcdui.Image;

public final class GrayImageSource implements BitMatrix {
    private int[] pixels;
    private int width;
    private int height;

    public GrayImageSource(Image img) {
        width = img.getWidth();
        height = img.getHeight();
        pixels = new int[width * height];
        img.getRGB(pixels, 0, width, 0, 0, width, height);
        
        for (int y = 0; y < height; y++) {
            int idx = y * width;
            for (int x = 0; x < width; x++) {
                int rgb = pixels[idx];
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                // Plain average of the three channels with alpha dropped, written over the ARGB
                // value in place: 0xFF102030 gives (16+32+48)/3 = 32.
                pixels[idx++] = (r + g + b) / 3;
            }
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getPixel(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return 255;
        }
        return pixels[y * width + x];
    }

    public final void getRow(int y, int[] dest) {
        // Unlike getPixel there is no bounds check: y must lie within the image and dest must hold
        // at least width ints.
        int offset = y * width;
        for (int i = 0; i < width; i++) {
            dest[i] = pixels[offset + i];
        }
    }

    public final void getColumn(int x, int[] dest) {
        for (int y = 0; y < height; y++) {
            dest[y] = getPixel(x, y);
        }
    }
}
