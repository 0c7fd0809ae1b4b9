public final class HistogramBinarizer extends Anchor implements ValueFunction {
	public HistogramBinarizer(BitMatrix bitMatrix, int threshold, HistogramThreshold info) {
		super(bitMatrix, threshold, info);
	}

	@Override
	public final int apply(final int x, final int y) {
		// Each sample is counted in the histogram when one is given, then mapped to 0 below the
		// threshold and 1 otherwise.
		final int value = this.image.getPixel(x, y);
		if(this.info != null) this.info.histogram[value]++;
		if(value < this.threshold) return 0;
		return 1;
	}
}
