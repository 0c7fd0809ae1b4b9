import static org.junit.Assert.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import java.util.Collections;
import java.util.Hashtable;
import org.junit.Test;

/** Data Matrix: symbols drawn by ZXing, read with the options DecodeThread sets. */
public class DataMatrixTest {

    private static BitMatrix symbol(String text, SymbolShapeHint shape) {
        return new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0,
                Collections.singletonMap(EncodeHintType.DATA_MATRIX_SHAPE, shape));
    }

    private static ResultFilter read(BitMatrix m, double deg) {
        return read(m, deg, false);
    }

    /**
     * Draws the modules 6 px wide, turned by deg about the centre, with a quiet zone; framed adds
     * a 1 px line round the symbol one module out.
     */
    private static ResultFilter read(BitMatrix m, double deg, boolean framed) {
        int size = Math.max(m.getWidth(), m.getHeight()) * 9 + 80;
        BitMatrix img = new BitMatrix(size, size);
        double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                double dx = x - size / 2.0, dy = y - size / 2.0;
                double u = (c * dx + s * dy) / 6 + m.getWidth() / 2.0, v = (c * dy - s * dx) / 6 + m.getHeight() / 2.0;
                int mx = (int) Math.floor(u), my = (int) Math.floor(v);
                // distance outside the symbol, in modules (0 inside)
                double out = Math.max(Math.max(-u, u - m.getWidth()), Math.max(-v, v - m.getHeight()));
                if (mx >= 0 && my >= 0 && mx < m.getWidth() && my < m.getHeight() ? m.get(mx, my) : framed && out >= 1 && out < 7 / 6.0)
                    img.set(x, y);
            }
        ReadOptions options = new ReadOptions();
        options.hintTable = new Hashtable();
        options.hintTable.put("QR-DM", "true");
        options.tryHarder = true;
        options.fastScan = true;
        ResultFilter[] results = new DecodeSink(TestHost.image(img)).decode(options);
        assertEquals(1, results.length);
        assertEquals("DATAMATRIX", results[0].getSymbologyName());
        return results[0];
    }

    @Test
    public void readsSquareAsciiAndRectangularBase256Symbols() {
        assertEquals("HELLO WORLD 123", read(symbol("HELLO WORLD 123", SymbolShapeHint.FORCE_SQUARE), 0).getText());
        assertEquals("Grüße aus Köln", read(symbol("Grüße aus Köln", SymbolShapeHint.FORCE_RECTANGLE), 0).getText());
    }

    @Test
    public void readsRotatedSymbol() {
        assertEquals("Data Matrix 2026", read(symbol("Data Matrix 2026", SymbolShapeHint.FORCE_SQUARE), 30).getText());
    }

    @Test
    public void takesTheEdgeNearestTheCornerEstimate() {
        // the frame gives a second light edge just past the symbol's own
        assertEquals("HELLO WORLD 123", read(symbol("HELLO WORLD 123", SymbolShapeHint.FORCE_SQUARE), 35, true).getText());
    }

    @Test
    public void correctsDamagedCodewords() {
        BitMatrix m = symbol("HELLO WORLD 123", SymbolShapeHint.FORCE_SQUARE);
        for (int y = 3; y < 6; y++)
            for (int x = 4; x < 7; x++)
                m.flip(x, y);
        assertEquals("HELLO WORLD 123", read(m, 0).getText());
    }

    @Test
    public void keepsMacro05HeaderAndTrailer() {
        String text = "[)>\u001E05\u001DHELLO\u001E\u0004";
        assertEquals(text, read(symbol(text, SymbolShapeHint.FORCE_SQUARE), 0).getText());
    }

    @Test
    public void readsStructuredAppendPosition() {
        // 16x16: Structured Append (233), symbol 2 of 5 (0x1C), file id 1 2, then "HELLO DM"
        String cw = ErrorCorrection.encodeECC200("\u00E9\u001C\u0001\u0002IFMMP!EN", SymbolInfo.lookup(12, SymbolShapeHint.FORCE_SQUARE));
        DefaultPlacement placement = new DefaultPlacement(cw, 14, 14);
        placement.place();
        BitMatrix m = new BitMatrix(16, 16);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                if (x == 0 || y == 15 || (y == 0 ? x % 2 == 0 : x == 15 ? y % 2 == 1 : placement.getBit(x - 1, y - 1)))
                    m.set(x, y);
        ResultFilter r = read(m, 0);
        assertEquals("HELLO DM", r.getText());
        assertTrue(r.toString().contains("position = 2 of 5"));
    }

    @Test
    public void correctsErrorsWhoseLocatorHasAZeroCoefficient() {
        // 26x26 (size index 8): 44 data + 28 EC codewords. The locators of codewords 33, 68 and 71
        // XOR to 0, so the error-locator polynomial has a zero coefficient.
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 44; i++) data.append((char) (66 + i));
        String cw = ErrorCorrection.encodeECC200(data.toString(), SymbolInfo.lookup(44, SymbolShapeHint.FORCE_SQUARE));
        int[] words = new int[cw.length()];
        for (int i = 0; i < words.length; i++) words[i] = cw.charAt(i);
        int[] damaged = words.clone();
        damaged[33] ^= 0x55;
        damaged[68] ^= 0x0F;
        damaged[71] ^= 0xA0;
        assertEquals(3, new BchDecoder(5).decode(damaged, 8));
        assertArrayEquals(words, damaged);
    }
}
