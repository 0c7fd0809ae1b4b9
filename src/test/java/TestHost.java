import javax.microedition.lcdui.Image;

/**
 * Test support: boots MicroEmulator's Headless host once per JVM (lcdui images need its device),
 * and turns images drawn by ZXing's writers into lcdui Images.
 */
public final class TestHost {
    private static boolean booted;

    private TestHost() {
    }

    public static synchronized void boot() {
        if (!booted) {
            org.microemu.app.Headless.main(new String[0]);
            booted = true;
        }
    }

    /** Set modules black, the rest white. */
    public static Image image(com.google.zxing.common.BitMatrix m) {
        return image(m, 0, 255);
    }

    /** Set modules at grey level dark, the rest at light. */
    public static Image image(com.google.zxing.common.BitMatrix m, int dark, int light) {
        boot();
        int w = m.getWidth(), h = m.getHeight();
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                rgb[y * w + x] = 0xFF000000 | 0x010101 * (m.get(x, y) ? dark : light);
        return Image.createRGBImage(rgb, w, h, false);
    }
}
