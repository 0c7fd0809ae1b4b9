/**
 * Base of the pixel evaluators: the image read, the threshold and an optional histogram
 * that counts every sample read.
 */
public abstract class Anchor {
	protected BitMatrix image;
	protected int threshold;
	/**
	 * May be null; then samples are read but not counted.
	 */
	protected HistogramThreshold info;

	protected Anchor(BitMatrix image, int threshold, HistogramThreshold info) {
		this.image = image;
		this.threshold = threshold;
		this.info = info;
	}
}
