/*
 * Draws Code 39 symbols into a BitMatrix, sharpens the image and decodes it with the options
 * DecodeThread sets. The tests check that a symbol is read, that it is not read without its quiet
 * zone or without its start and stop characters, and that a low-contrast image still reads.
 */
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;

/** Code 39 through DecodeThread's sharpening and DecodeSink.decode with the options DecodeThread sets. */
public class Code39DecodeTest {
    /** A dark block, left light modules, the symbol (start and stop cut off if asked), right light modules to the border; 2 px modules. */
    private static BitMatrix draw(String text, boolean startStop, int left, int right) {
        boolean[] code = new Code39Writer().encode(text);
        // Dropping 13 modules at each end removes the start and stop characters. Each module is 2
        // px wide after a 20 px dark block, so with left 10 the first symbol module starts at x =
        // 20 + 10 * 2 = 40.
        int from = startStop ? 0 : 13, to = startStop ? code.length : code.length - 13;
        BitMatrix m = new BitMatrix((to - from + left + right) * 2 + 20, 40);
        m.setRegion(0, 0, 20, 40);
        for (int i = from; i < to; i++)
            if (code[i])
                m.setRegion(20 + (left + i - from) * 2, 0, 2, 40);
        return m;
    }

    private static ResultFilter[] decode(BitMatrix m, int dark, int light) {
        ReadOptions o = new ReadOptions();
        o.hintTable = new Hashtable();
        o.hintTable.put("QR-DM", "true");
        o.tryHarder = true;
        o.fastScan = true;
        return new DecodeSink(ImageFilters.sharpen(TestHost.image(m, dark, light), 2.15F, 9)).decode(o);
    }

    @Test
    public void readsCode39() {
        ResultFilter[] r = decode(draw("CODE-39 $5", true, 10, 4), 0, 255);
        assertEquals(1, r.length);
        assertEquals("CODE-39 $5", r[0].getText());
        assertEquals("CODE39", r[0].getSymbologyName());
    }

    @Test
    public void needsQuietZone() {
        // With left 1, only 2 light pixels separate the dark block from the bars.
        assertEquals(0, decode(draw("CODE39", true, 1, 10), 0, 255).length);
    }

    @Test
    public void needsStartAndStop() {
        assertEquals(0, decode(draw("CODE39", false, 10, 10), 0, 255).length);
    }

    @Test
    public void retriesThresholdOnLowContrast() {
        // Uses dark 200 against light 240, where readsCode39 uses 0 and 255.
        ResultFilter[] r = decode(draw("LOW", true, 10, 10), 200, 240);
        assertEquals(1, r.length);
        assertEquals("LOW", r[0].getText());
    }
}
