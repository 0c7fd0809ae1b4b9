/*
 * Decodes one camera image on a background thread. The image, set before start, is scaled down
 * when large and filtered when the media controller is inactive, then passed to DecodeSink with
 * fixed read hints. At the end of run, either the first result's text and symbology or an error
 * message always reaches midlet.showResult. The thread runs at maximum priority while decoding and
 * drops to normal before reporting.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class DecodeThread extends Thread {
	private QrMidlet midlet;
	private Image image;
	private ReadOptions hints;

	DecodeThread(QrMidlet midlet) {
		this.midlet = midlet;
		hints = new ReadOptions();
		hints.hintTable = new Hashtable();

		hints.hintTable.put("QR-DM", "true");
		hints.tryHarder = true;
		hints.fastScan = true;
		hints.multi = false;
		hints.pureBarcode = false;
		hints.crop = false;
		hints.inverted = false;
		hints.strictMode = false;
		// run lowers it to normal once decoding ends.
		setPriority(Thread.MAX_PRIORITY);
	}

	/**
	 * Must be called before start, because run reads image without a null check.
	 */
	public final void setImage(Image image) {
		this.image = image;
	}

	public final void run() {
		int width = 0;
		int height = 0;
		boolean resizeImage = false;

		if (getPriority() != Thread.MAX_PRIORITY)
			setPriority(Thread.MAX_PRIORITY);

		String resultText = "";
		String symbology = "";
		String errorMessage = "";
		
		try {
			// Les images trop grandes sont réduites avant le décodage
			if (image.getHeight() > 320) {
				if (image.getHeight() > image.getWidth()) {
					width = 240;
					height = 320;
				} else {
					width = 320;
					height = 240;
				}
				resizeImage = true;
				AlertType.WARNING.playSound(Display.getDisplay(this.midlet));
			}

			if (!this.midlet.mediaController.isActive()) {
				new ImageFilters();
				// With the close-up option, a stronger sharpen is followed by denoising; otherwise
				// only a milder sharpen runs.
				if (this.midlet.settings
						.hasDecodingOption(this.midlet.settings.closeUpLabel)) {
					if (resizeImage) {
						image = ImageFilters.denoise(ImageFilters.sharpen(
								ImageFilters.resize(
										image, width,
										height), 7.0F, 9), 63.0F, 3);
					} else {
						image = ImageFilters.denoise(ImageFilters.sharpen(
								image, 7.0F, 9), 63.0F, 3);
					}
				} else {
					if (resizeImage) {
						image = ImageFilters.sharpen(ImageFilters.resize(
								image, width,
								height), 2.15F, 9);
					} else {
						image = ImageFilters.sharpen(image, 2.15F, 9);
					}
					
				}
				System.gc();
			} 

			DecodeSink sink = null;
			sink = new DecodeSink(image);

			ResultFilter[] result;
			result = sink.decode(hints);
			if (result.length == 0) {
				errorMessage = Strings.get("STR_ERROR_NO_BARCODE_DETECTED");
			} else {
				resultText = result[0].getText();
				// Reinterprets the text as UTF-8. Each character is taken as one ISO-8859-1 byte,
				// so the two-character sequence 0xC3 0xA9 becomes é.
				byte[] bytes = resultText.getBytes("ISO-8859-1");
				resultText = new String(bytes, "UTF-8");
				symbology = result[0].getSymbologyName();
			}
		} catch (Exception e) {
			// Any failure, including a missing image, is reported with its message appended; that
			// message may be null.
			errorMessage = new StringBuffer()
					.append(Strings.get("STR_ERROR_NO_BARCODE_DETECTED"))
					.append(" : ").append(e.getMessage()).toString();
		}

		setPriority(Thread.NORM_PRIORITY);

		midlet.showResult(resultText, errorMessage, symbology);
	}
}
