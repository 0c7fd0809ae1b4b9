/**
 * Grey image read by the scanners: 0..255 per pixel, white (255) outside the image.
 */
public interface BitMatrix {
    int getWidth();

    int getHeight();

    /**
     * LinearEvaluator uses the value as a histogram index, so it must stay within 0..255.
     */
    int getPixel(int x, int y);

    void getRow(int y, int[] dest);

    void getColumn(int x, int[] dest);
}
