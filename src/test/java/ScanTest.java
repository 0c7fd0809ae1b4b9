/*
 * Draws a barcode with ZXing into a 320x200 band of a white 320x240 PNG, or leaves it blank, and
 * names the file through the camera.image property. It then moves the MIDlet to the camera screen,
 * takes a snapshot and returns the Form that becomes current next. text joins the StringItems of
 * that form, so each test compares the decoded text. The blank case instead expects the no-barcode
 * error title, then the camera screen again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

/** Snapshot of what the camera stand-in sees, decoded on DecodeThread, shown on the result screen. */
public class ScanTest {
    /** Points the camera at a 320x240 PNG of the code (none: blank), takes the snapshot, gives the screen that follows. */
    private static Form scan(BarcodeFormat format, String text) throws Exception {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        // A new BitMatrix has every bit clear, so the blank case draws an all-white image.
        BitMatrix m = format == null ? new BitMatrix(320, 200) : new MultiFormatWriter().encode(text, format, 320, 200);
        for (int y = 0; y < 240; y++) // 20 light rows above and below the code
            for (int x = 0; x < 320; x++)
                img.setRGB(x, y, y >= 20 && y < 220 && m.get(x, y - 20) ? 0 : 0xFFFFFF);
        File f = new File("target/scan-camera.png");
        ImageIO.write(img, "png", f);
        // The property must be set before capture, since the snapshot reads the file at that
        // moment.
        System.setProperty("camera.image", f.getPath());
        boolean starting = TestHost.exited();
        QrMidlet midlet = TestHost.midlet();
        if (starting) // let the logo splash give way first
            TestHost.await(midlet, VideoCanvas.class);
        midlet.showCamera();
        TestHost.await(midlet, VideoCanvas.class);
        // capture takes the snapshot; the next Form to become current is either the result or the
        // error.
        midlet.capture();
        return (Form) TestHost.await(midlet, Form.class);
    }

    private static String text(Form form) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof StringItem)
                s.append(((StringItem) form.get(i)).getText());
        // trim removes whitespace, such as newlines, around the joined item texts.
        return s.toString().trim();
    }

    @Test
    public void scansQrCode() throws Exception {
        assertEquals("QR CODE TEXT", text(scan(BarcodeFormat.QR_CODE, "QR CODE TEXT")));
    }

    @Test
    public void scansDataMatrix() throws Exception {
        assertEquals("Data Matrix text", text(scan(BarcodeFormat.DATA_MATRIX, "Data Matrix text")));
    }

    @Test
    public void scansCode39() throws Exception {
        assertEquals("CODE-39", text(scan(BarcodeFormat.CODE_39, "CODE-39")));
    }

    @Test
    public void blankImageGivesErrorThenCamera() throws Exception {
        Form form = scan(null, null);
        assertEquals(Strings.get("STR_ERROR_NO_BARCODE_DETECTED"), form.getTitle());
        // await returns whatever is current even after its 5 s timeout, hence the instanceof
        // check.
        assertTrue(TestHost.await(TestHost.midlet(), VideoCanvas.class) instanceof VideoCanvas);
    }
}
