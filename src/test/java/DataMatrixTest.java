import static org.junit.Assert.*;

import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import org.junit.Test;

/** Data Matrix (job J3): reading symbols drawn by ZXing, and the Reed-Solomon step it rests on. */
public class DataMatrixTest {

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
