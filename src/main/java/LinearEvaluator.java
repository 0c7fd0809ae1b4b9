/**
 * Maps a pixel to 0 (ink, below the threshold) or 1, counting it in the histogram when one
 * is given.
 */
public final class LinearEvaluator extends Anchor implements ValueFunction {
	public LinearEvaluator(BitMatrix bitMatrix, int threshold, HistogramThreshold info) {
		super(bitMatrix, threshold, info);
	}

	public final int apply(final int x, final int y) {
		final int value = this.image.getPixel(x, y);
		// Counted before thresholding, so the histogram holds the raw grey levels.
		if (this.info != null) this.info.histogram[value]++;
		// A value equal to the threshold counts as light (1).
		return value < this.threshold ? 0 : 1;
	}
}
