/**
 * Base of the pixel evaluators: the image read, the threshold index and an optional histogram
 * that counts every sample read.
 */
public abstract class Anchor {
	protected BitMatrix anchor;
	protected int index;
	protected HistogramThreshold info;

	protected Anchor(BitMatrix anchor, int index, HistogramThreshold info) {
		this.anchor = anchor;
		this.index = index;
		this.info = info;
	}
}
