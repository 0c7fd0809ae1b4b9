/*
 * Finds barcodes in an image by turning pixel rows, columns and traced lines into alternating
 * light and dark run lengths, and handing them to scanner state objects. decode reads the hints
 * into fields and locals. It builds one Code39Reader line scanner and, optionally, QR and
 * finder-pattern area detectors. It then runs up to three line-scan passes and a threshold sweep
 * for the detectors, and collects every ResultFilter found. The shared histogram is filled during
 * the first strip scan and analyzed there. Later threshold choices then come from it. resultFilter
 * is set between passes so that later passes mask what earlier ones found. The instance is passed
 * to ThresholdSearch, ScanTask and several scanner calls, and its public run-length and
 * line-tracing methods read through the active intensitySource.
 */
import javax.microedition.lcdui.Image;

public final class DecodeSink
{
	/**
	 * Error texts picked by index: decode throws with entry 8, and scanPass throws with entries 9
	 * and 10.
	 */
	private static final String[] messages = {
		"", "", "",
		"License is for Code39 only.",
		"License is for 1D only.",
		"META-INF/LADING.MF",
		"eval.ini",
		"Expired evaluation period or invalid license key. ",
		"No symbology specified.",
		"No read direction specified.",
		"ReadOptions.scanInterval out of allowed range (>=1).",
	};

	/**
	 * Image size fixed at construction; it bounds every pixel loop, the strip split in scanStrips
	 * and the detector sizes.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Created once in the constructor and not recreated by decode. While analyzed is false, strip
	 * scans add per-task counts to it. After analysis it supplies the bimodal test, the adjusted
	 * threshold and the list of candidate thresholds.
	 */
	private HistogramThreshold histogram;
	/**
	 * Null during the first line-scan pass. It is set to a SpanFiller over the first-pass results
	 * before pass 1. buildRunLengths then fills those spans, and pass 2 drops edges that intersect
	 * them.
	 */
	private SpanFiller resultFilter;
	/**
	 * Non-null only when a "debug" hint is present; it is handed to every scanner and detector
	 * built in decode.
	 */
	private Placeholder debugImage;
	private boolean code39NoGuard;
	private boolean code39NoGuardFFNX;
	/**
	 * Reset to 1 by each decode call. The quiet-zone hints turn it into 2, 3, 4 or 100.
	 */
	private int quietZoneMode;
	private boolean despeckleMore;
	private String regex;
	/**
	 * Source read by all pixel access in this class. The constructor sets both fields below to one
	 * GrayImageSource, and decode picks between them per call.
	 */
	private BitMatrix intensitySource;
	private BitMatrix defaultIntensitySource;
	private BitMatrix bitmapIntensitySource;
	private static final int[] allowedRssW14 = {0x20, 0x30, 0x40, 0x50, 0x60, 0x70, 0x90, 0xa0, 0xb0, 0xc0, 0xd0, 0xe0};

	/**
	 * Image must be non-null, because its width and height are read immediately.
	 */
	public DecodeSink(Image image)
	{
		this.despeckleMore = false;
		this.regex = null;
		this.imageWidth = image.getWidth();
		this.imageHeight = image.getHeight();
		this.histogram = new HistogramThreshold();
		this.defaultIntensitySource = this.bitmapIntensitySource = new GrayImageSource(image);
	}

	/**
	 * Results come back in order: line-scan passes first, then area detectors. scanPass throws
	 * IllegalArgumentException when options.hasDirection is false or scanInterval is below 1.
	 */
	public final ResultFilter[] decode(ReadOptions options)
	{
		ObjectList resultTrackers;
		// A hint table is rebuilt into options.hints on every call, which replaces any hints
		// object set directly.
		if (options.hintTable != null) {
			options.hints = new PropertyMap(options.hintTable);
		}
		if ((options.hints != null) && (options.hints.get("debug") != null))
			this.debugImage = new Placeholder();
		else {
			this.debugImage = null;
		}
		this.intensitySource = this.bitmapIntensitySource;
		this.quietZoneMode = 1;
		boolean bitonal = false;
		int threads = 0;
		boolean adaptiveThresholding = true;
		boolean strictRules = false;
		if (options.hints != null) {
			PropertyMap hints = options.hints;

			// A flag hint is true only for the exact, case-sensitive string "true"; an absent hint
			// or any other text leaves it false.
			this.code39NoGuard = hints.getOrDefault("code39NoGuard", "false").equals("true");
			this.code39NoGuardFFNX = hints.getOrDefault("code39NoGuardFFNX", "false").equals("true");
			boolean smallQuietZone = hints.getOrDefault("smallQuietZone", "false").equals("true");
			boolean tinyQuietZone = hints.getOrDefault("tinyQuietZone", "false").equals("true");
			boolean noQuietZone = hints.getOrDefault("noQuietZone", "false").equals("true");
			boolean noChecksum = hints.getOrDefault("noChecksum", "false").equals("true");
			this.despeckleMore = hints.getOrDefault("despeckleMore", "false").equals("true");
			this.regex = hints.getOrDefault("regex", "");
			// A non-numeric threads value leaves threads at 0. With 0, scanStrips uses a single
			// work range and runs it inline.
			String numT = hints.getOrDefault("threads", "" + 0);
			try {
				threads = Integer.parseInt(numT);
			}
			catch (NumberFormatException nfx)
			{
			}

			// smallQuietZone alone gives 2, tinyQuietZone alone gives 3, and both give 4.
			// noQuietZone overrides all of them with 100.
			if ((smallQuietZone) && (tinyQuietZone))
				this.quietZoneMode = 4;
			else if (tinyQuietZone)
				this.quietZoneMode = 3;
			else if (smallQuietZone) {
				this.quietZoneMode = 2;
			}
			if (noQuietZone) {
				this.quietZoneMode = 100;
			}

			hints.getOrDefault("australiaTable", "B");

			boolean embossed = hints.getOrDefault("embossed", "false").equals("true");

			if (hints.getOrDefault("defaultIntensityGetter", "false").equals("true"))
				this.intensitySource = this.defaultIntensitySource;
			bitonal = hints.getOrDefault("bitonal", "false").equals("true");
			strictRules = hints.getOrDefault("strictEdges", "false").equals("true");
			hints.getOrDefault("autoSeparation", "false");
			adaptiveThresholding = hints.getOrDefault("adaptiveThresholding", "true").equals("true");
			// When hints exist, the single "QR-DM" hint sets both area-detector switches and
			// overwrites whatever values the caller placed in options.
			options.tryQrCode = options.tryFinderPatterns = hints.getOrDefault("QR-DM", "false").equals("true");
		}
		ObjectList linescanStates = new ObjectList();
		ObjectList areaScanStates = new ObjectList();
		// The Code39Reader is added unconditionally, so line scanning always runs at least pass 0.
		linescanStates.add(new Code39Reader(this.debugImage, threads, false, this.code39NoGuard, this.code39NoGuardFFNX, this.quietZoneMode, strictRules));

		if (options.tryQrCode) {
			areaScanStates.add(new QrDetector(this.imageWidth, this.imageHeight, this.debugImage));
		}
		if (options.tryFinderPatterns) {
			areaScanStates.add(new FinderPatternDetector(this.imageWidth, this.imageHeight, this.debugImage));
		}

		if ((linescanStates.size() == 0) && (areaScanStates.size() == 0)) {
			throw new IllegalArgumentException(messages[8]);
		}
		ObjectList outputTrackers = new ObjectList();
		// Cleared so the first pass reads unmasked pixels, even if a previous decode call left a
		// SpanFiller behind.
		this.resultFilter = null;
		if (linescanStates.size() != 0)
		{
			resultTrackers = scanPass(linescanStates, options, 0, threads, null);
			outputTrackers.addAll(resultTrackers);
			// Extra passes run only for images that are not bitonal, whose histogram is not
			// bimodal, and that yielded fewer than minResults. Pass 1 rescans with found spans
			// masked. Pass 2 rescans only if the count is still short.
			if ((!bitonal) && (!this.histogram.isBimodal()))
			{
				if (outputTrackers.size() < options.minResults)
				{
					this.resultFilter = new SpanFiller(outputTrackers);
					resultTrackers = scanPass(linescanStates, options, 1, threads, null);
					outputTrackers.addAll(resultTrackers);
					if (outputTrackers.size() < options.minResults)
					{
						resultTrackers = scanPass(linescanStates, options, 2, threads, null);
						outputTrackers.addAll(resultTrackers);
					}
				}
			}
			// Resets edges and candidates after all passes. Edge state from pass 1 therefore
			// survives into pass 2, but does not survive into the next decode.
			clearCandidates(linescanStates);
		}
		if (areaScanStates.size() != 0)
		{
			// Target for the detectors. With minResults 3 and one line-scan result, max is 2. If
			// the minimum is already met, max is still 1.
			int max = options.minResults - outputTrackers.size();
			if (max <= 0) {
				max = 1;
			}
			resultTrackers = new ObjectList();
			// The first detector run uses 128. The histogram is analyzed afterwards, which is a
			// no-op only if the strip scan already analyzed it.
			runDetectors(resultTrackers, areaScanStates, 128, adaptiveThresholding, threads, null);
			this.histogram.analyze();
			// The sweep adds to the same resultTrackers across thresholds and stops as soon as max
			// is reached. Adaptive thresholding, bitonal input or a bimodal histogram skip it
			// entirely.
			if ((!bitonal) && (!adaptiveThresholding) && (!this.histogram.isBimodal()) && (resultTrackers.size() < max))
			{
				EnumerationIterator threshListIter = this.histogram.candidateThresholds().iterator();
				while (threshListIter.hasNext())
				{
					int threshold = ((Integer)threshListIter.next()).intValue();
					runDetectors(resultTrackers, areaScanStates, threshold, false, threads, null);
					if (resultTrackers.size() >= max)
						break;
				}
			}
			outputTrackers.addAll(resultTrackers);
		}

		// The ObjectList is copied into a typed array, so an empty list gives a zero-length array
		// rather than null.
		ResultFilter[] finalResults = new ResultFilter[outputTrackers.size()];
		for (int i = 0; i < outputTrackers.size(); i++) {
			finalResults[i] = ((ResultFilter)outputTrackers.get(i));
		}
		return finalResults;
	}

	/**
	 * Pass 0 strip-scans at the start threshold. Pass 1 repeats the strip scan at each candidate
	 * threshold. Pass 2 scans no pixels and reworks the existing edge state with masked edges
	 * removed. Every pass then pairs linked edges, runs the pair tasks, prunes, and extends and
	 * deduplicates candidates.
	 */
	private ObjectList scanPass(ObjectList scannerList, ReadOptions options, int passIndex, int threads, ProgressListener listener)
	{
		boolean hasDirection = options.hasDirection;
		if (!hasDirection) {
			throw new IllegalArgumentException(messages[9]);
		}
		if (options.scanInterval < 1) {
			throw new IllegalArgumentException(messages[10]);
		}
		// One buffer serves as the row or column buffer and as trace output, so it must exceed the
		// longest run list. For example, 640x480 gives 1120 entries, and 40x30 is raised to 100.
		int size = this.imageWidth + this.imageHeight > 100 ? this.imageWidth + this.imageHeight : 100;
		int[] buffer = new int[size];
		// options.startThreshold is adjusted once the histogram is analysed and bimodal.
		int tempThreshold = options.startThreshold;
		// The start threshold is adjusted only after a histogram analysis found two modes; before
		// analysis it is used unchanged.
		if ((this.histogram.analyzed) && (this.histogram.isBimodal())) {
			tempThreshold = this.histogram.adjustThreshold(tempThreshold);
		}
		ObjectList resultTrackers = new ObjectList();

		if (passIndex == 0)
		{
			if (options.hasDirection)
			{
				// Port 90 makes buildRunLengths read rows from left to right.
				scanStrips(scannerList, buffer, tempThreshold, 90, options.scanInterval, threads, listener);
			}
		}
		else if (passIndex == 1) {
			if (options.hasDirection) {
				scanAngles(scannerList, buffer, 90, options.scanInterval, threads, listener);
			}

		}

		for (int i = 0; i < scannerList.size(); i++) {
			ScanState currentScan = (ScanState)scannerList.get(i);

			// Candidates are cleared per scanner before the mode step, so each pass collects only
			// its own candidates.
			currentScan.candidates.clear();

			// Needs resultFilter to be non-null. decode calls pass 2 only after it has set a
			// SpanFiller.
			if (passIndex == 2) {
				ObjectList filteredTrackers = new ObjectList();
				EnumerationIterator forwardEnum = currentScan.activeForward.iterator();
				while (forwardEnum.hasNext()) {
					EdgeTracker edge = (EdgeTracker)forwardEnum.next();
					if (!this.resultFilter.intersects(edge)) {
						filteredTrackers.add(edge);
					}
				}
				currentScan.activeForward = filteredTrackers;
				filteredTrackers = new ObjectList();
				EnumerationIterator backwardEnum = currentScan.activeBackward.iterator();
				while (backwardEnum.hasNext()) {
					EdgeTracker edge = (EdgeTracker)backwardEnum.next();
					if (!this.resultFilter.intersects(edge)) {
						filteredTrackers.add(edge);
					}
				}
				currentScan.activeBackward = filteredTrackers;
			}

			// Modes 10, 18 and 19 run their own scan step against this sink before connect; other
			// modes go straight to connect.
			if (currentScan.getMode() == 10) {
				((Board)currentScan).scan(this, buffer, listener);
			}
			else if (currentScan.getMode() == 18) {
				((Rss14Writer)currentScan).locateElements(this);
			}
			else if (currentScan.getMode() == 19) {
				((ExpandedRssState)currentScan).scan(this);
			}

			// connect must run before activeForward and the linked lists are read below.
			currentScan.connect(passIndex);

			ObjectList linkedPairs = new ObjectList();
			EnumerationIterator forwardIter = currentScan.activeForward.iterator();

			while (forwardIter.hasNext()) {
				EdgeTracker edge1 = (EdgeTracker)forwardIter.next();
				// Completed edges are skipped on both ends of a pair, so they get no new task.
				if (edge1.complete)
				{
					continue;
				}
				ObjectList linkedEdges = edge1.linked;
				if (linkedEdges != null)
				{
					EnumerationIterator linkedIter = linkedEdges.iterator();
					while (linkedIter.hasNext())
					{
						EdgeTracker edge2 = (EdgeTracker)linkedIter.next();
						if (edge2.complete)
						{
							continue;
						}
						int mode = currentScan.getMode();

						// These modes get one PairMatchTask per linked pair. Other modes get two
						// ScanTasks, one for each value of the last flag.
						if ((mode == 10) || (mode == 18) || (mode == 19) || (mode == 21) || (mode == 20) || (mode == 22) || (mode == 25) || (mode == 26))
						{
							linkedPairs.add(new PairMatchTask(currentScan, edge1, edge2, buffer));
						}
						else {
							linkedPairs.add(new ScanTask(this, currentScan, edge1, edge2, buffer, true));
							linkedPairs.add(new ScanTask(this, currentScan, edge1, edge2, buffer, false));
						}
					}
				}
			}
			// Tasks run only when listener is null, and every call in this class passes null. A
			// task that throws is skipped so the remaining pairs still run.
			if (listener == null) {
				EnumerationIterator eIter = linkedPairs.iterator();
				while (eIter.hasNext()) {
					Computation taskObject = (Computation)eIter.next();
					try {
						taskObject.compute();
					}
					catch (Exception e)
					{
					}
				}
			}

			// Widths of both forward and backward edges are refreshed before prune.
			forwardIter = currentScan.activeForward.iterator();
			while (forwardIter.hasNext()) {
				EdgeTracker edge1 = (EdgeTracker)forwardIter.next();

				edge1.refreshWidth();
			}

			forwardIter = currentScan.activeBackward.iterator();
			while (forwardIter.hasNext()) {
				EdgeTracker edge1 = (EdgeTracker)forwardIter.next();

				edge1.refreshWidth();
			}

			currentScan.prune();

			// Both scans of each candidate are extended in the scanner's direction, and only then
			// is computeGeometry called on the extended lines.
			boolean reversed = currentScan.isReversed();
			EnumerationIterator candidateIter = currentScan.candidates.iterator();

			while (candidateIter.hasNext()) {
				ResultFilter result = (ResultFilter)candidateIter.next();

				result.leftScan.extendLine(this, buffer, reversed);
				result.rightScan.extendLine(this, buffer, reversed);
				result.computeGeometry();
			}

			// Overlaps are removed before copying, and null slots left in candidates are skipped.
			currentScan.removeOverlaps();

			for (int j = 0; j < currentScan.candidates.size(); j++) {
				ResultFilter result = null;

				result = (ResultFilter)currentScan.candidates.get(j);

				if (result != null) {
					resultTrackers.add(result);
				}
			}
		}
		return resultTrackers;
	}

	/**
	 * The threshold is adjusted once when the histogram is bimodal. Each detector appends to
	 * outputList, which is returned for chaining. Modes other than 5, 17 and 24 are ignored.
	 */
	private ObjectList runDetectors(ObjectList outputList, ObjectList detectors, int threshold, boolean adaptiveThresholding, int threads, ProgressListener listener)
	{
		if ((this.histogram.analyzed) && 
			(this.histogram.isBimodal())) {
			threshold = this.histogram.adjustThreshold(threshold);
		}

		for (int i = 0; i < detectors.size(); i++) {
			ScanState currentScan = (ScanState)detectors.get(i);

			if (currentScan.getMode() == 5) {
				((QrDetector)currentScan).detectInto(this, this.intensitySource, threshold, adaptiveThresholding, outputList, this.histogram, this.regex, threads, listener);
			}

			if (currentScan.getMode() == 17) {
				((FinderPatternDetector)currentScan).decodeMultiple(this, this.intensitySource, threshold, adaptiveThresholding, outputList, this.histogram, this.regex, threads, listener);
			}

			if (currentScan.getMode() == 24) {
				((LineScanState)currentScan).scan(this.intensitySource, threshold, adaptiveThresholding, outputList, this.histogram, threads, listener);
			}
		}

		return outputList;
	}

	/**
	 * Empties the candidates and resets every forward and backward edge of each scanner.
	 */
	private static void clearCandidates(ObjectList scanStateList)
	{
		for (int i = 0; i < scanStateList.size(); i++) {
			ScanState currentScan = (ScanState)scanStateList.get(i);

			currentScan.candidates.clear();

			EnumerationIterator forwardIter = currentScan.activeForward.iterator();
			while (forwardIter.hasNext()) {
				EdgeTracker edge1 = (EdgeTracker)forwardIter.next();
				edge1.reset();
			}
			EnumerationIterator backwardIter = currentScan.activeBackward.iterator();
			while (backwardIter.hasNext()) {
				EdgeTracker edge1 = (EdgeTracker)backwardIter.next();
				edge1.reset();
			}
		}
	}

	/**
	 * Repeats the strip scan at the given port for each histogram candidate threshold, skipping
	 * 128.
	 */
	private void scanAngles(ObjectList scanners, int[] traceBuffer, int angle, int stepSize, int threads, ProgressListener listener)
	{
		EnumerationIterator thresholds = this.histogram.candidateThresholds().iterator();
		while (thresholds.hasNext()) {
			int threshold = ((Integer)thresholds.next()).intValue();
			if (threshold == 128)
				continue;
			scanStrips(scanners, traceBuffer, threshold, angle, stepSize, threads, listener);
		}
	}

	/**
	 * Ports 90 and 270 split the image rows and 180 and 360 split the columns. Other ports leave
	 * size at 0. The range is split into scanQty slices, with the last one taking the remainder.
	 * For example, 481 rows with 3 threads give [0,160), [160,320) and [320,481). The return value
	 * is the threshold actually used, which can be the histogram-adjusted one.
	 */
	private int scanStrips(ObjectList scanners, int[] traceBuffer, int threshold, int port, int stepSize, int threadCount, ProgressListener listener)
	{
		int lim = 0;
		int size = 0;
		int fixedSize = 0;
		boolean stepForward = true;

		if (port == 90) {
			lim = 0;
			stepForward = true;
			size = this.imageHeight;
			fixedSize = this.imageWidth;
		}
		else if (port == 270) {
			lim = this.imageWidth - 1;
			stepForward = true;
			size = this.imageHeight;
			fixedSize = this.imageWidth;
		}
		else if (port == 180) {
			lim = 0;
			stepForward = false;
			size = this.imageWidth;
			fixedSize = this.imageHeight;
		}
		else if (port == 360) {
			lim = this.imageHeight - 1;
			stepForward = false;
			size = this.imageWidth;
			fixedSize = this.imageHeight;
		}
		int scanQty = threadCount == 0 ? 1 : threadCount;
		int workSize = size / scanQty;
		ObjectList scanTasks = new ObjectList();
		HistogramThreshold[] hist = new HistogramThreshold[scanQty];
		for (int k = 0; k < scanQty;
			k++)
		{
			// Per-task histograms exist only before analysis. Afterwards the null entry makes
			// buildRunLengths skip counting.
			if (!this.histogram.analyzed) {
				hist[k] = new HistogramThreshold();
			}
			int position = workSize * k;
			int limit = position + workSize;
			if (k == scanQty - 1) {
				limit += size % workSize;
			}
			ThresholdSearch newTask = new ThresholdSearch(this, scanners, k, port, stepForward, threshold, stepSize, lim, position, limit, traceBuffer.length, fixedSize, hist[k]);

			scanTasks.add(newTask);
		}

		// Every call in this class passes a null listener, so the tasks always run inline, one
		// after another. Exceptions from a task are swallowed.
		if ((threadCount == 0) || (listener == null))
		{
			EnumerationIterator eIter = scanTasks.iterator();
			while (eIter.hasNext()) {
				Computation t = (Computation)eIter.next();
				try {
					t.compute();
				}
				catch (Exception e)
				{
				}
			}
		}
		// After all slices run, each scanner propagates both directions for this port and
		// threshold and is then reset.
		for (int j = 0; j < scanners.size(); j++) {
			ScanState scanner = (ScanState)scanners.get(j);
			scanner.propagate(true, port, threshold);
			scanner.propagate(false, port, threshold);
			scanner.reset();
		}

		// The first strip scan merges the slice histograms and analyzes them. If the image is
		// bimodal and the adjusted threshold differs, the whole port is rescanned at the new
		// value. This recursion goes only one level, because analyzed is then true.
		if (!this.histogram.analyzed)
		{
			for (int j = 0; j < scanQty; j++) {
				this.histogram.addHistogram(hist[j]);
			}
			this.histogram.analyze();
			if ((this.histogram.isBimodal()) && 
				(this.histogram.adjustThreshold(threshold) != threshold)) {
				threshold = scanStrips(scanners, traceBuffer, this.histogram.adjustThreshold(threshold), port, stepSize, threadCount, listener);
			}

		}

		return threshold;
	}

	// Converts one image row or column into alternating run lengths, starting with a light run.
	public final int buildRunLengths(int x, int y, int[] results, int threshold, int transformationCode, int[] tempBuffer, HistogramThreshold hist)
	{
		// Run 0 counts light pixels (value >= threshold). If the first pixel is dark, results[0]
		// stays 0. With threshold 128 and pixels 200,200,50,50,50,210, results become 2,3,1 with
		// results[3]=0, and the method returns 3.
		results[0] = 0;
		int count = 0;
		int lastVal = 1;
		boolean analyzed;
		// A null histogram counts as analyzed, so nothing is tallied. Otherwise each pixel value
		// indexes hist.histogram directly.
		if (hist == null)
			analyzed = true;
		else
			analyzed = hist.analyzed;
		int thisVal;
		// Code 90 reads row y forward and 270 reads it backward. Code 180 reads column x forward,
		// and any other code reads it backward. The unused coordinate is ignored.
		if (transformationCode == 90) {
			this.intensitySource.getRow(y, tempBuffer);
			if (this.resultFilter != null) this.resultFilter.fillRow(y, tempBuffer);
			for (int i = 0; i < this.imageWidth; i++)
			{
				thisVal = tempBuffer[i];
				if (!analyzed) {
					hist.histogram[thisVal] += 1L;
				}
				if ((thisVal >= threshold ? 1 : 0) != lastVal) {
					lastVal = lastVal == 0 ? 1 : 0;
					count++;
					results[count] = 0;
				}
				results[count] += 1;
			}
		}
		else if (transformationCode == 270) {
			this.intensitySource.getRow(y, tempBuffer);
			if (this.resultFilter != null) this.resultFilter.fillRow(y, tempBuffer);
			for (int i = 0; i < this.imageWidth; i++)
			{
				thisVal = tempBuffer[(this.imageWidth - 1 - i)];
				if (!analyzed) {
					hist.histogram[thisVal] += 1L;
				}
				if ((thisVal >= threshold ? 1 : 0) != lastVal) {
					lastVal = lastVal == 0 ? 1 : 0;
					count++;
					results[count] = 0;
				}
				results[count] += 1;
			}
		}
		else if (transformationCode == 180) {
			this.intensitySource.getColumn(x, tempBuffer);
			if (this.resultFilter != null) this.resultFilter.fillColumn(x, tempBuffer);
			for (int i = 0; i < this.imageHeight; i++)
			{
				thisVal = tempBuffer[i];
				if (!analyzed) {
					hist.histogram[thisVal] += 1L;
				}
				if ((thisVal >= threshold ? 1 : 0) != lastVal) {
					lastVal = lastVal == 0 ? 1 : 0;
					count++;
					results[count] = 0;
				}
				results[count] += 1;
			}
		}
		else
		{
			this.intensitySource.getColumn(x, tempBuffer);
			if (this.resultFilter != null) this.resultFilter.fillColumn(x, tempBuffer);
			for (int i = 0; i < this.imageHeight; i++)
			{
				thisVal = tempBuffer[(this.imageHeight - 1 - i)];
				if (!analyzed) {
					hist.histogram[thisVal] += 1L;
				}
				if ((thisVal >= threshold ? 1 : 0) != lastVal) {
					lastVal = lastVal == 0 ? 1 : 0;
					count++;
					results[count] = 0;
				}
				results[count] += 1;
			}
		}
		// Closes the last run and writes a zero terminator, so results needs count+1 slots; a row
		// can have up to imageWidth runs.
		count++;
		results[count] = 0;
		if (this.despeckleMore) {
			// merge runs around single-pixel specks
			int leftPtr = 0;
			int rightPtr = 0;
			// For runs 5,1,4,3 (count 4), the speck merges to give 10,3. The count becomes 2 and
			// results[2]=0. Three runs collapse into one, so the light and dark order is kept.
			while (rightPtr < count) {
				if ((rightPtr + 2 < count) && (results[(rightPtr + 1)] == 1)) {
					results[leftPtr] = (1 + results[rightPtr] + results[(rightPtr + 2)]);
					rightPtr += 3;
				}
				else {
					results[leftPtr] = results[rightPtr];
					rightPtr++;
				}
				leftPtr++;
			}

			count = leftPtr;
			results[count] = 0;
		}

		return count;
	}

	/**
	 * Strict tracing, with the same threshold interpolation.
	 */
	public final int traceLine(int lineX1, int lineY1, int lineX2, int lineY2, int[] results, int startThreshold, int endThreshold)
	{
		return traceLineStrict(lineX1, lineY1, lineX2, lineY2, results, startThreshold, endThreshold, true);
	}

	// Walks the line with Bresenham steps and records run lengths; the threshold is interpolated
	// from startThreshold to endThreshold along the line. In strict mode isolated pixels are folded into the previous run.
	public final int traceLineStrict(int lineX1, int lineY1, int lineX2, int lineY2, int[] results, int startThreshold, int endThreshold, boolean strict)
	{
		int valA = startThreshold;
		int valB = endThreshold;

		// This same signed sum is the divisor at the threshold step. It is zero for a single point
		// and also for lines such as (+5,-5), so both cases use startThreshold alone instead of dividing
		// by zero.
		boolean constantThreshold = (startThreshold == endThreshold) || (lineX2 - lineX1 + lineY2 - lineY1 == 0);

		int deltaX = Math.abs(lineX2 - lineX1), deltaY = Math.abs(lineY2 - lineY1);

		// When deltaX equals deltaY, y is treated as the major axis.
		boolean xIsMajor = deltaX > deltaY;

		int major = xIsMajor ? deltaX : deltaY;
		int minor = xIsMajor ? deltaY : deltaX;
		// The Bresenham error term starts at half the major length. Each time it drops below zero,
		// the line also steps along the minor axis.
		int halfMajor = major / 2;

		int xSeeker = lineX1;
		int ySeeker = lineY1;

		// Run 0 counts dark pixels (value below the threshold), unlike buildRunLengths. Pixels
		// outside the image count as light.
		results[0] = 0;
		int arrayCounter = 0;
		int lastUpdateValue = 0;
		int lastX = 0;
		int lastY = 0;

		do
		{
			int nowCol;
			if (!constantThreshold) {
				int maxWeight = lineX2 - lineX1 + lineY2 - lineY1;
				int nowWeight = lineX2 - xSeeker + lineY2 - ySeeker;
				// The threshold moves linearly from startThreshold at the start point to endThreshold at the end
				// point. With startThreshold 100, endThreshold 140 and half the weight left, nowCol is 120.
				nowCol = valB + (valA - valB) * nowWeight / maxWeight;
			}
			else {
				nowCol = valA;
			}
			int thisValue;
			if ((xSeeker >= 0) && (ySeeker >= 0) && (xSeeker < this.imageWidth) && (ySeeker < this.imageHeight))
				thisValue = thresholdPixel(xSeeker, ySeeker, nowCol);
			else
				thisValue = 1;
			if (thisValue != lastUpdateValue)
			{
				lastUpdateValue = thisValue;
				// When the previous run is a single isolated pixel, it is folded back instead of
				// opening a new run. Runs ending 4,1 followed by a change thus become 6 after the
				// current pixel is added.
				if ((results[arrayCounter] == 1) && (arrayCounter > 0) && (strict) && (isIsolatedPixel(lastX, lastY, nowCol)))
				{
					arrayCounter--;
					results[arrayCounter]++;
				}
				else {
					arrayCounter++;
					results[arrayCounter] = 0;
				}
			}
			results[arrayCounter]++;
			lastX = xSeeker;
			lastY = ySeeker;
			// On a minor-axis step, the pixel after the major step is also sampled before the
			// minor coordinate moves, so diagonal moves add a corner pixel. For example, (0,0) to
			// (3,1) samples (0,0), (1,0), (2,0), (2,1) and (3,1).
			halfMajor -= minor;
			boolean ySteps = false;
			if (halfMajor < 0) {
				ySteps = true;
				halfMajor += major;
			}
			if (!xIsMajor)
			{
				// The loop ends only after the pixel at the end coordinate on the major axis has
				// been counted.
				if (ySeeker == lineY2) {
					break;
				}
				if (lineY2 > lineY1) {
					ySeeker++;
				}
				else
					ySeeker--;
				if (!ySteps)
				{
					continue;
				}
				if ((xSeeker >= 0) && (ySeeker >= 0) && (xSeeker < this.imageWidth) && (ySeeker < this.imageHeight))
					thisValue = thresholdPixel(xSeeker, ySeeker, nowCol);
				else
					thisValue = 1;
				if (thisValue != lastUpdateValue)
				{
					lastUpdateValue = thisValue;
					if ((results[arrayCounter] == 1) && (arrayCounter > 0) && (strict) && (isIsolatedPixel(lastX, lastY, nowCol)))
					{
						arrayCounter--;
						results[arrayCounter]++;
					}
					else {
						arrayCounter++;
						results[arrayCounter] = 0;
					}
				}
				results[arrayCounter]++;
				lastX = xSeeker;
				lastY = ySeeker;

				if (lineX2 > lineX1) {
					xSeeker++;
				}
				else
					xSeeker--;
			}
			else
			{
				if (xSeeker == lineX2) {
					break;
				}
				if (lineX2 > lineX1) {
					xSeeker++;
				}
				else
					xSeeker--;
				if (ySteps)
				{
					if ((xSeeker >= 0) && (ySeeker >= 0) && (xSeeker < this.imageWidth) && (ySeeker < this.imageHeight))
						thisValue = thresholdPixel(xSeeker, ySeeker, nowCol);
					else
						thisValue = 1;
					if (thisValue != lastUpdateValue)
					{
						lastUpdateValue = thisValue;
						if ((results[arrayCounter] == 1) && (arrayCounter > 0) && (strict) && (isIsolatedPixel(lastX, lastY, nowCol)))
						{
							arrayCounter--;
							results[arrayCounter]++;
						}
						else {
							arrayCounter++;
							results[arrayCounter] = 0;
						}
					}
					results[arrayCounter]++;
					lastX = xSeeker;
					lastY = ySeeker;

					if (lineY2 > lineY1)
					{
						ySeeker++;
					}
					else
						ySeeker--;
				}
			}
		}
		while (
			true);
		// Returns the number of runs, including a possibly empty first run, and writes a zero
		// terminator after them. results needs at least two slots more than the highest run index.
		results[(arrayCounter + 1)] = 0;
		arrayCounter++;
		return arrayCounter;
	}

	// Like traceLineStrict, but a pixel counts as light if it or either neighbour across the line is light.
	private int traceLineSmoothed(int lineX1, int lineY1, int lineX2, int lineY2, int[] results, int startThreshold, int endThreshold)
	{
		int valA = startThreshold;
		int valB = endThreshold;

		// Same threshold interpolation and zero-divisor guard as traceLineStrict.
		boolean constantThreshold = (startThreshold == endThreshold) || (lineX2 - lineX1 + lineY2 - lineY1 == 0);

		int deltaX = Math.abs(lineX2 - lineX1), deltaY = Math.abs(lineY2 - lineY1);

		boolean xIsMajor = deltaX > deltaY;

		int major = xIsMajor ? deltaX : deltaY;
		int minor = xIsMajor ? deltaY : deltaX;
		int halfMajor = major / 2;

		int xSeeker = lineX1;
		int ySeeker = lineY1;

		results[0] = 0;
		int arrayCounter = 0;
		int lastUpdateValue = 0;

		do
		{
			int nowCol;
			if (!constantThreshold) {
				int maxWeight = lineX2 - lineX1 + lineY2 - lineY1;
				int nowWeight = lineX2 - xSeeker + lineY2 - ySeeker;
				nowCol = valB + (valA - valB) * nowWeight / maxWeight;
			}
			else {
				nowCol = valA;
			}
			int thisValue;
			// Smoothing needs both neighbours, so it applies only strictly inside a one-pixel
			// border. Border and outside pixels count as light.
			if ((xSeeker >= 1) && (ySeeker >= 1) && (xSeeker < this.imageWidth - 1) && (ySeeker < this.imageHeight - 1))
			{
				thisValue = thresholdPixel(xSeeker, ySeeker, nowCol);

				if (xIsMajor)
					thisValue += thresholdPixel(xSeeker, ySeeker - 1, nowCol) + thresholdPixel(xSeeker, ySeeker + 1, nowCol);
				else {
					thisValue += thresholdPixel(xSeeker - 1, ySeeker, nowCol) + thresholdPixel(xSeeker + 1, ySeeker, nowCol);
				}

				if (thisValue > 0)
					thisValue = 1;
			}
			else
			{
				thisValue = 1;
			}
			// No corner pixels and no isolated-pixel folding here. For diagonal lines the run
			// lengths can therefore differ from those of traceLineStrict.
			if (thisValue != lastUpdateValue)
			{
				lastUpdateValue = thisValue;
				arrayCounter++;
				results[arrayCounter] = 0;
			}
			results[arrayCounter]++;

			halfMajor -= minor;
			boolean ySteps = false;
			if (halfMajor < 0) {
				ySteps = true;
				halfMajor += major;
			}
			if (!xIsMajor)
			{
				if (ySeeker == lineY2) {
					break;
				}
				if (lineY2 > lineY1) {
					ySeeker++;
				}
				else
					ySeeker--;
				if (ySteps) {
					if (lineX2 > lineX1) {
						xSeeker++;
					}
					else
						xSeeker--;
				}
			}
			else
			{
				if (xSeeker == lineX2) {
					break;
				}
				if (lineX2 > lineX1) {
					xSeeker++;
				}
				else
					xSeeker--;
				if (ySteps) {
					if (lineY2 > lineY1) {
						ySeeker++;
					}
					else
						ySeeker--;
				}
			}
		}
		while (true);
		results[(arrayCounter + 1)] = 0;
		arrayCounter++;
		return arrayCounter;
	}

	/**
	 * True only when all eight neighbours have the other colour. Pixels on or beyond the image
	 * border are never isolated.
	 */
	private boolean isIsolatedPixel(int lastX, int lastY, int value)
	{
		if ((lastX <= 0) || (lastY <= 0) || (lastX >= this.imageWidth - 1) || (lastY >= this.imageHeight - 1)) {
			return false;
		}
		int color = thresholdPixel(lastX, lastY, value);
		if (thresholdPixel(lastX - 1, lastY - 1, value) == color) {
			return false;
		}
		if (thresholdPixel(lastX, lastY - 1, value) == color) {
			return false;
		}
		if (thresholdPixel(lastX + 1, lastY - 1, value) == color) {
			return false;
		}
		if (thresholdPixel(lastX - 1, lastY, value) == color) {
			return false;
		}
		if (thresholdPixel(lastX + 1, lastY, value) == color) {
			return false;
		}
		if (thresholdPixel(lastX - 1, lastY + 1, value) == color) {
			return false;
		}
		if (thresholdPixel(lastX, lastY + 1, value) == color) {
			return false;
		}
		if (thresholdPixel(lastX + 1, lastY + 1, value) == color) {
			return false;
		}
		return true;
	}

	/**
	 * Returns 0 for dark (below threshold) and 1 for light (at or above threshold).
	 */
	private int thresholdPixel(int examineX, int examineY, int threshold)
	{
		if (this.intensitySource.getPixel(examineX, examineY) < threshold)
			return 0;
		return 1;
	}

	/**
	 * Reads the raw value from whichever source decode selected.
	 */
	public final int getIntensity(int x, int y)
	{
		return this.intensitySource.getPixel(x, y);
	}

	// Traces lines between the overlapping part of two edges and feeds the run lengths to the analyzer.
	public static int matchBarPair(DecodeSink sink, ScanState analyzer, EdgeTracker left, EdgeTracker right, int[] temp, ObjectList resultList, ObjectMap resultHash)
	{
		// For directions 90 and 270 the edges are stepped along y, with x = gradient * y +
		// intercept; other directions step along x. The left edge's bound is the trace start
		// threshold and the right edge's bound is the end threshold.
		int direction = left.direction;
		int whiteVal = left.bound;
		int blackVal = right.bound;
		int x1;
		int y1;
		int x1Target;
		int y1Target;
		int xDelta;
		int yDelta;
		if ((direction == 90) || (direction == 270)) {
			x1 = (int)left.line.start.y;
			y1 = (int)left.line.end.y;
			x1Target = (int)right.line.start.y;
			y1Target = (int)right.line.end.y;
			xDelta = y1 - x1;
			yDelta = y1Target - x1Target;
		}
		else {
			x1 = (int)left.line.start.x;
			y1 = (int)left.line.end.x;
			x1Target = (int)right.line.start.x;
			y1Target = (int)right.line.end.x;
			xDelta = y1 - x1;
			yDelta = y1Target - x1Target;
		}
		// Orders each edge's span so the first value is the lower one.
		if (xDelta < 0) {
			int swap = y1;
			y1 = x1;
			x1 = swap;
		}
		if (yDelta < 0) {
			int swap = y1Target;
			y1Target = x1Target;
			x1Target = swap;
		}
		// Only the shared span is traced. A left edge over y 10..50 and a right edge over 20..60
		// give xStart 20 and xFinish 30, which is 31 lines. If the spans do not overlap, the
		// method returns 0.
		int xStart = Math.max(x1, x1Target);
		int xFinish = Math.min(y1, y1Target) - xStart;
		if (xFinish < 0) {
			return 0;
		}
		int trialCount = 0;
		int resultCount = 0;
		for (int xRef = 0; xRef <= xFinish; xRef++) {
			int leftX;
			int leftY;
			int rightX;
			int rightY;
			if ((direction == 90) || (direction == 270)) {
				leftY = rightY = xStart + xRef;
				leftX = (int)(left.gradient * leftY + left.intercept);
				rightX = (int)(right.gradient * rightY + right.intercept);
			}
			else {
				leftX = rightX = xStart + xRef;
				leftY = (int)(left.gradient * leftX + left.intercept);
				rightY = (int)(right.gradient * rightX + right.intercept);
			}

			// Each end is moved off light pixels: the left end moves forward and the right end
			// moves backward until a dark pixel or the image edge. The trace then starts and ends
			// on dark pixels.
			if (direction == 90)
			{
				if (sink.thresholdPixel(leftX, leftY, whiteVal) != 0) {
					do {
						leftX++;
					}
					while ((leftX < sink.imageWidth) && (sink.thresholdPixel(leftX, leftY, whiteVal) != 0));
				}
				if (sink.thresholdPixel(rightX, rightY, blackVal) != 0) {
					while ((--rightX >= 0) && (sink.thresholdPixel(rightX, rightY, blackVal) != 0)) {
					}
				}
			}
			else if (direction == 180)
			{
				if (sink.thresholdPixel(leftX, leftY, whiteVal) != 0) {
					do {
						leftY++;
					}
					while ((leftY < sink.imageHeight) && (sink.thresholdPixel(leftX, leftY, whiteVal) != 0));
				}
				if (sink.thresholdPixel(rightX, rightY, blackVal) != 0) {
					while ((--rightY >= 0) && (sink.thresholdPixel(rightX, rightY, blackVal) != 0)) {
					}
				}
			}
			else if (direction == 270)
			{
				if (sink.thresholdPixel(leftX, leftY, whiteVal) != 0) {
					while ((--leftX >= 0) && (sink.thresholdPixel(leftX, leftY, whiteVal) != 0)) {
					}
				}
				if (sink.thresholdPixel(rightX, rightY, blackVal) != 0) {
					do {
						rightX++;
					}
					while ((rightX < sink.imageWidth) && (sink.thresholdPixel(rightX, rightY, blackVal) != 0));
				}
			}
			else if (direction == 360)
			{
				if (sink.thresholdPixel(leftX, leftY, whiteVal) != 0) {
					while ((--leftY >= 0) && (sink.thresholdPixel(leftX, leftY, whiteVal) != 0)) {
					}
				}
				if (sink.thresholdPixel(rightX, rightY, blackVal) != 0) {
					do {
						rightY++;
					}
					while ((rightY < sink.imageHeight) && (sink.thresholdPixel(rightX, rightY, blackVal) != 0));
				}
			}
			// A return of -1 from getThreshold means the analyzer rejects this run count. The line
			// is then repaired or retried before matching.
			int itemCount = sink.traceLine(leftX, leftY, rightX, rightY, temp, whiteVal, blackVal);
			if (analyzer.getThreshold(itemCount) == -1) {
				// mark one-pixel runs after wider runs and try again with them merged
				int x2Shrink = 0;
				// Marks one-pixel runs that follow a wider run. Each mark removes two entries when
				// merged.
				for (int x2Seeker = 1; x2Seeker < itemCount - 1; x2Seeker++) {
					if ((temp[x2Seeker] == 1) && (temp[(x2Seeker - 1)] > 1)) {
						temp[x2Seeker] = -1;
						x2Shrink++;
					}
				}
				if (analyzer.getThreshold(itemCount - x2Shrink * 2) != -1) {
					// Compacts in place by adding the marked run and the one after it to the run
					// before. For example, runs 3,2,1,2,4 with the third run marked become 3,5,4,
					// leaving 3 items.
					int lSeeker = 0;
					int rSeeker = 1;
					for (;;) {
						if (rSeeker >= itemCount) {
							break;
						}
						if (temp[rSeeker] == -1) {
							temp[(rSeeker - 1 - lSeeker)] += 1 + temp[(rSeeker + 1)];
							rSeeker++;
							lSeeker += 2;
						}
						else {
							temp[(rSeeker - lSeeker)] = temp[rSeeker];
						}
						rSeeker++;
					}
					itemCount -= x2Shrink * 2;
				}
				else {
					// If merging still gives a rejected count, the smoothed trace is tried. If
					// that is rejected too, the line is skipped and not counted as a trial.
					int newCount = sink.traceLineSmoothed(leftX, leftY, rightX, rightY, temp, whiteVal, blackVal);
					if (analyzer.getThreshold(newCount) != -1)
						itemCount = newCount;
					else
					{
						continue;
					}
				}
			}
			// trialCount counts only lines whose run count the analyzer accepted.
			trialCount++;
			if (analyzer.matchPattern(itemCount, temp, left, right, resultList, resultHash)) {
				resultCount++;
			}

		}

		// Rotated analyzers get one final call with count -1 and a null array after all lines.
		if (analyzer.isRotated()) {
			analyzer.matchPattern(-1, null, left, right, resultList, resultHash);
		}
		// Returns 0 when no line was accepted, minus the trial count when none matched (for
		// example, -7 after 7 failed lines), and otherwise the number of matches.
		if (trialCount == 0)
			return 0;
		if (resultCount == 0)
			return -trialCount;
		return resultCount;
	}

	// Like matchBarPair, but steps both edges from their own start and skips lines leaving the image.
	public static int matchBarPairBounded(DecodeSink sink, ScanState analyzer, EdgeTracker left, EdgeTracker right, int[] temp, ObjectList resultList, ObjectMap resultHash)
	{
		// Same setup as matchBarPair. Each edge is stepped from its own lower end for the shorter
		// of the two spans. With left over y 10..50 and right over 20..60, there are 41 lines, and
		// each pairs left y with right y+10.
		int direction = left.direction;
		int whiteVal = left.bound;
		int blackVal = right.bound;
		int x1;
		int y1;
		int x1Target;
		int y1Target;
		int xDelta;
		int yDelta;
		if ((direction == 90) || (direction == 270)) {
			x1 = (int)left.line.start.y;
			y1 = (int)left.line.end.y;
			x1Target = (int)right.line.start.y;
			y1Target = (int)right.line.end.y;
			xDelta = y1 - x1;
			yDelta = y1Target - x1Target;
		}
		else {
			x1 = (int)left.line.start.x;
			y1 = (int)left.line.end.x;
			x1Target = (int)right.line.start.x;
			y1Target = (int)right.line.end.x;
			xDelta = y1 - x1;
			yDelta = y1Target - x1Target;
		}
		// Moves the start to the lower endpoint; the span length becomes positive.
		if (xDelta < 0) {
			x1 = y1;
			xDelta = -xDelta;
		}
		if (yDelta < 0) {
			x1Target = y1Target;
			yDelta = -yDelta;
		}
		int xFinish = Math.min(xDelta, yDelta);

		int trialCount = 0;
		int resultCount = 0;
		for (int xRef = 0; xRef <= xFinish; xRef++) {
			int leftX;
			int leftY;
			int rightX;
			int rightY;
			if ((direction == 90) || (direction == 270)) {
				leftY = x1 + xRef;
				leftX = (int)(left.gradient * leftY + left.intercept);
				rightY = x1Target + xRef;
				rightX = (int)(right.gradient * rightY + right.intercept);
			}
			else {
				leftX = x1 + xRef;
				leftY = (int)(left.gradient * leftX + left.intercept);
				rightX = x1Target + xRef;
				rightY = (int)(right.gradient * rightX + right.intercept);
			}

			// Lines with either end outside the image are skipped before nudging, and they do not
			// count as trials.
			if ((leftX >= 0) && (leftY >= 0) && (leftX < sink.imageWidth) && 
				(leftY < sink.imageHeight) && (rightX >= 0) && (rightY >= 0) && (rightX < sink.imageWidth) && 
				(rightY < sink.imageHeight))
			{
				if (direction == 90)
				{
					if (sink.thresholdPixel(leftX, leftY, whiteVal) != 0) {
						do {
							leftX++;
						}
						while ((leftX < sink.imageWidth) && (sink.thresholdPixel(leftX, leftY, whiteVal) != 0));
					}
					if (sink.thresholdPixel(rightX, rightY, blackVal) != 0) {
						while ((--rightX >= 0) && (sink.thresholdPixel(rightX, rightY, blackVal) != 0)) {
						}
					}
				}
				else if (direction == 180)
				{
					if (sink.thresholdPixel(leftX, leftY, whiteVal) != 0) {
						do {
							leftY++;
						}
						while ((leftY < sink.imageHeight) && (sink.thresholdPixel(leftX, leftY, whiteVal) != 0));
					}
					if (sink.thresholdPixel(rightX, rightY, blackVal) != 0) {
						while ((--rightY >= 0) && (sink.thresholdPixel(rightX, rightY, blackVal) != 0)) {
						}
					}
				}
				else if (direction == 270)
				{
					if (sink.thresholdPixel(leftX, leftY, whiteVal) != 0) {
						while ((--leftX >= 0) && (sink.thresholdPixel(leftX, leftY, whiteVal) != 0)) {
						}
					}
					if (sink.thresholdPixel(rightX, rightY, blackVal) != 0) {
						do {
							rightX++;
						}
						while ((rightX < sink.imageWidth) && (sink.thresholdPixel(rightX, rightY, blackVal) != 0));
					}
				}
				else if (direction == 360)
				{
					if (sink.thresholdPixel(leftX, leftY, whiteVal) != 0) {
						while ((--leftY >= 0) && (sink.thresholdPixel(leftX, leftY, whiteVal) != 0)) {
						}
					}
					if (sink.thresholdPixel(rightX, rightY, blackVal) != 0) {
						do {
							rightY++;
						}
						while ((rightY < sink.imageHeight) && (sink.thresholdPixel(rightX, rightY, blackVal) != 0));
					}
				}
				int itemCount = sink.traceLine(leftX, leftY, rightX, rightY, temp, whiteVal, blackVal);
				if (analyzer.getThreshold(itemCount) == -1) {
					int x2Shrink = 0;
					int x2Seeker = 1;
					while (x2Seeker < itemCount - 1) {
						if ((temp[x2Seeker] == 1) && (temp[(x2Seeker - 1)] > 1)) {
							temp[x2Seeker] = -1;
							x2Shrink++;
						}
						x2Seeker++;
					}

					if (analyzer.getThreshold(itemCount - x2Shrink * 2) != -1) {
						int lSeeker = 0;
						int rSeeker = 1;
						for (;;) {
							if (rSeeker >= itemCount) {
								break;
							}
							if (temp[rSeeker] == -1) {
								temp[(rSeeker - 1 - lSeeker)] += 1 + temp[(rSeeker + 1)];

								rSeeker++;
								lSeeker += 2;
							}
							else {
								temp[(rSeeker - lSeeker)] = temp[rSeeker];
							}
							rSeeker++;
						}
						itemCount -= x2Shrink * 2;
					}
					else {
						int newCount = sink.traceLineSmoothed(leftX, leftY, rightX, rightY, temp, whiteVal, blackVal);
						if (analyzer.getThreshold(newCount) != -1)
							itemCount = newCount;
						else
						{
							continue;
						}
					}
				}
				trialCount++;
				if (analyzer.matchPattern(itemCount, temp, left, right, resultList, resultHash)) {
					resultCount++;
				}
			}
		}

		if (analyzer.isRotated()) {
			analyzer.matchPattern(-1, null, left, right, resultList, resultHash);
		}
		if (trialCount == 0)
			return 0;
		if (resultCount == 0)
			return -trialCount;
		return resultCount;
	}

	/**
	 * Merges two odd-indexed runs separated by an even-indexed run of length 1; in buildRunLengths
	 * output the odd-indexed runs are dark. For example, input 4,3,1,2,5 (inCount 5) gives 4,6,5
	 * followed by two zeros, and the method returns 3.
	 */
	public static int compressRuns(int[] in, int inCount, int[] out)
	{
		int leftPtr = 0;
		int rightPtr = 0;
		while (leftPtr < inCount) {
			// in must have a slot at inCount. A zero terminator there stops the read of
			// in[inCount+1] when the last run is odd-indexed.
			if ((leftPtr % 2 == 1) && (in[(leftPtr + 1)] == 1)) {
				out[rightPtr] = (1 + in[leftPtr] + in[(leftPtr + 2)]);
				leftPtr += 3;
			}
			else {
				out[rightPtr] = in[leftPtr];
				leftPtr++;
			}
			rightPtr++;
		}
		// Two zero terminators are written, so out needs at least two slots more than the returned
		// count.
		out[rightPtr] = 0;
		out[rightPtr + 1] = 0;
		return rightPtr;
	}

}
