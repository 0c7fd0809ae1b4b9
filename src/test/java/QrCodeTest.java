/*
 * Renders QR symbols with ZXing at a fixed error-correction level and version, turns each into an
 * lcdui Image through TestHost.image and decodes it with DecodeSink, with a hint table holding
 * "QR-DM" set to "true". Every check asserts exactly one result, carrying the encoded text and the
 * symbology name "QR". One test inverts a block of modules before reading, and another rotates the
 * whole bitmap by 30 degrees.
 */
import static org.junit.Assert.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import org.junit.Test;

/** QR Code: symbols drawn by ZXing read through DecodeSink with DecodeThread's options. */
public class QrCodeTest {

    private static BitMatrix draw(String text, ErrorCorrectionLevel level, int version) throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, level);
        hints.put(EncodeHintType.QR_VERSION, version);
        // The symbol is 17+4·version modules wide, plus 4 quiet-zone modules on each side, times 3
        // pixels. Version 2 gives (25+8)·3 = 99 px, so each module comes out exactly 3 pixels
        // wide; version 7 gives 159 px.
        int size = (17 + 4 * version + 8) * 3;
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
    }

    private static ResultFilter[] read(BitMatrix m) {
        ReadOptions options = new ReadOptions();
        options.hintTable = new Hashtable();
        options.hintTable.put("QR-DM", "true");
        return new DecodeSink(TestHost.image(m)).decode(options);
    }

    private static void assertReads(String text, BitMatrix m) {
        ResultFilter[] r = read(m);
        // Exactly one result is required, so a second read of the same symbol would also fail
        // here.
        assertEquals(1, r.length);
        assertEquals(text, r[0].getText());
        assertEquals("QR", r[0].getSymbologyName());
    }

    @Test
    public void readsEachLevelAndMode() throws Exception {
        // version 2 (one alignment pattern), version 8 (six, and version information)
        assertReads("0123456789012", draw("0123456789012", ErrorCorrectionLevel.L, 2));
        assertReads("HELLO QR $%*+-./:", draw("HELLO QR $%*+-./:", ErrorCorrectionLevel.M, 2));
        assertReads("http://example.com/?q=scan", draw("http://example.com/?q=scan", ErrorCorrectionLevel.Q, 8));
        assertReads("Mixed 0123456789 CONTENT", draw("Mixed 0123456789 CONTENT", ErrorCorrectionLevel.H, 8));
    }

    @Test
    public void correctsDamagedModules() throws Exception {
        BitMatrix m = draw("DAMAGED BUT READABLE", ErrorCorrectionLevel.H, 3);
        // a 6x8-module blot over the first data codewords, 3 px per module after a 4-module quiet zone
        for (int y = 9; y < 17; y++)
            for (int x = 23; x < 29; x++)
                for (int p = 0; p < 9; p++)
                    m.flip((4 + x) * 3 + p % 3, (4 + y) * 3 + p / 3);
        // p runs over the 3x3 pixels of one module: module (23,9) flips x 81..83 and y 39..41.
        // flip toggles bits, so the 48 modules are inverted, and level H must correct that damage.
        assertReads("DAMAGED BUT READABLE", m);
    }

    @Test
    public void readsARotatedSymbol() throws Exception {
        BitMatrix m = draw("ROTATED 30", ErrorCorrectionLevel.M, 7);
        // A square turned by 30 degrees needs cos 30° + sin 30° ≈ 1.37 times its width, so a
        // canvas 1.5 times as wide holds all four corners.
        int size = m.getWidth() * 3 / 2;
        BitMatrix turned = new BitMatrix(size);
        double c = Math.cos(Math.PI / 6), s = Math.sin(Math.PI / 6), h = m.getWidth() / 2.0;
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                double dx = x - size / 2.0, dy = y - size / 2.0;
                // Inverse mapping: each target pixel, taken relative to the canvas centre, is
                // rotated back into source coordinates around the source centre h. Sampling the
                // source this way leaves no gaps between turned pixels.
                int sx = (int) Math.floor(h + c * dx + s * dy), sy = (int) Math.floor(h - s * dx + c * dy);
                // Pixels that map outside the source stay unset, that is light, which only widens
                // the quiet zone.
                if (sx >= 0 && sy >= 0 && sx < m.getWidth() && sy < m.getHeight() && m.get(sx, sy))
                    turned.set(x, y);
            }
        assertReads("ROTATED 30", turned);
    }
}
