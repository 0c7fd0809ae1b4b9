/**
 * Finds candidate corner patterns and tries every ordered triple of them as one symbol. computeRun
 * slides a five-run window along one line's runs and passes each window that fits the shape test
 * to createMatch; the shape test needs the widest run in the middle, with bounds on each run's
 * share of the total width. decodeMultiple gathers candidates from a BlockFinder, builds one
 * PatternCandidateFinder per triple, and runs them in order until one returns a result. The other
 * ScanState methods here return fixed values, and matchPattern is always false.
 */
public final class FinderPatternDetector extends ScanState {

	private int imageWidth;
	private int imageHeight;
	/**
	 * Scratch copy of the current window, shared by every computeRun call; only indices 0 to 4 are
	 * written.
	 */
	private int[] patternCounts = new int[9];

	public FinderPatternDetector(int imageWidth, int imageHeight, Placeholder context) {
		super(context, 0);
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	public final int getMode() {
		return 17;
	}

	public final boolean isReady() {
		return true;
	}

	public final int getThreshold(final int runCount) {
		return -1;
	}

	public final boolean isReversed() {
		return true;
	}

	public final String describe(String indent) {
		return "";
	}

	public final boolean matchPattern(int runCount, int[] runs,
			EdgeTracker left, EdgeTracker right, ObjectList list,
			ObjectMap map) {
		return false;
	}

	public final int computeRun(int x, int y, int runCount, int[] runs,
			int direction, int threshold, int task) {
		// Stays Integer.MAX_VALUE when no window matches; otherwise it ends as the smallest width
		// of a matching window.
		int bestDim = Integer.MAX_VALUE;
		
		// The first window starts at index 1, or at index 3 when runs[0] is zero; stepping by two
		// keeps every later window starting on the same parity.
		int startIdx = 1;
		if (runs[0] == 0) {
			startIdx = 3;
		}
		// runSum holds the total of runs[startIdx] to runs[startIdx + 4] and is updated
		// incrementally on each step, not recomputed.
		int runSum = runs[startIdx];
		for (int r = 1; r < 5; r++) {
			runSum += runs[(startIdx + r)];
		}
		while (startIdx + 5 <= runCount) {
			//checking extreme edges
			if (startIdx != 1 && 
					runs[(startIdx - 1)] < runSum * 2 / 7 && 
					startIdx + 5 != runCount - 1 && 
					runs[(startIdx + 5)] < runSum * 2 / 7) {
				// Example: with a window width of 70 the limit is 2 * 70 / 7 = 20, so neighbouring
				// runs of 5 and 8 make the window be skipped unscored.
				runSum = runSum - (runs[startIdx] + runs[(startIdx + 1)]) + 
						(runs[(startIdx + 5)] + runs[(startIdx + 6)]);
				startIdx = startIdx + 2; //skip
				continue;
			}
			int widest = 0;
			int patternWidth = 0;
			for (int i = 0; i < 5; i++) {
				this.patternCounts[i] = runs[(startIdx + i)];
				patternWidth += runs[(startIdx + i)];
			}
			for (int j = 0; j < 4; j++) {
				for (int i = 1; i < this.patternCounts.length; i++) {
					if (this.patternCounts[i] > this.patternCounts[widest]) {
						widest = i;
					}
				}
			}
			// the middle run must be the widest and the four others within set bounds
			int isValidPattern = widest != 2 ? -1 : 
					this.patternCounts[2] >= patternWidth * 2 / 7 && 
					this.patternCounts[2] <= patternWidth * 2 / 7 * 2 ? 
							this.patternCounts[0] <= patternWidth * 2 / 7 && 
							this.patternCounts[1] <= patternWidth * 2 / 7 && 
							this.patternCounts[3] <= patternWidth * 2 / 7 && 
							this.patternCounts[4] <= patternWidth * 2 / 7 ? 
									this.patternCounts[0] >= patternWidth / 14 && 
									this.patternCounts[1] >= patternWidth / 14 && 
									this.patternCounts[3] >= patternWidth / 14 && 
									this.patternCounts[4] >= patternWidth / 14 ? 
											1 : -1 : -1 : -1;
			// Example: runs 10,10,30,10,10 give width 70 and bounds 20 and 70 / 14 = 5; the middle
			// 30 lies in 20..40 and each outer 10 lies in 5..20, so the value is 1. Runs
			// 10,30,10,10,10 give -1 because the widest run is not at index 2.
			if (isValidPattern == 1) {
				// The window is passed by its start index and length of five; the boolean is true
				// only when direction is 90.
				createMatch(x, y, runs, startIdx, 5, 
						direction, isValidPattern, direction == 90, 
						threshold, task);
				// runSum equals patternWidth at this point, so bestDim tracks the narrowest match.
				if (runSum < bestDim) bestDim = runSum;
			}
			// Drops the window's first two runs and adds the next two, moving the window by one
			// pair.
			runSum = runSum - (runs[startIdx] + runs[(startIdx + 1)]) + 
					(runs[(startIdx + 5)] + runs[(startIdx + 6)]);
			startIdx = startIdx + 2;
		}
		return bestDim;
	}

	public final void decodeMultiple(DecodeSink decoder, BitMatrix grid, int threshold,
			boolean isAdaptive, ObjectList prevTargets,HistogramThreshold histograms, String mask, 
			int flag, ProgressListener progress) {
		// With isAdaptive set, both the candidate search and every task read the AdaptiveMask
		// built over grid, not grid itself.
		BitMatrix adapter = grid;
		if (isAdaptive) {
			adapter = new AdaptiveMask(grid, 20);
		}
		final BlockFinder locator = new BlockFinder(17, 
				this.imageWidth, this.imageHeight, 
				adapter, threshold, histograms, 
				flag, progress, this.context);
		// The locator's threshold is read once after construction and given to every task.
		final int blockThreshold = locator.threshold;
		final ObjectList points = new ObjectList();
		for (EnumerationIterator ri = locator.blockIterator(); ri.hasNext();) {
			RegionOfInterest rect = (RegionOfInterest) ri.next();
			PointDouble center = rect.center();
			boolean skip = false;
			// A block whose centre lies inside the corners of any entry in prevTargets is not kept
			// as a candidate.
			for (EnumerationIterator eii = prevTargets.iterator(); eii.hasNext();) {
				ResultFilter rp = (ResultFilter) eii.next();
				if (rp.corners.matches(center)) {
					skip = true;
				}
			}
			if ((!skip) && (locator.isFinderCandidate((int) center.x, (int) center.y, 
					rect, adapter))) {
				points.add(new FinderPattern(rect));
			}
		}
		ObjectList pattern;
		int travX, travY;
		ObjectList tasks = new ObjectList();
		int n;
		// With fewer than three candidates no triple exists, so the method returns without
		// building tasks.
		if ((n = points.size()) < 3)
			return;
		// Pairs are ordered and the third point is any other index, so n = 4 unpruned candidates
		// give 4 * 3 * 2 = 24 tasks.
		for (travX = 0; travX < n; travX++) {
			FinderPattern point1 = (FinderPattern) points.get(travX);
			for (travY = 0; travY < n; travY++) {
				boolean ok = true;
				if (travX == travY) continue; 
				FinderPattern point2 = (FinderPattern) points.get(travY);
				// with many candidates, drop pairs that have other candidates on both sides
				if (n > 64) {
					pattern = points;
					FinderPattern pp1 = point1;
					FinderPattern pp2 = point2;
					double ppDx;
					double ppDy;
					CyclicPointSet ppLocus;
					CyclicPointSet ppLocus2;
					if (pattern.size() > 3) {
						final PointDouble p1 = pp1.center;
						final PointDouble p2 = pp2.center;
						// Each locus is a rectangle on one side of the segment p1-p2, reaching out
						// perpendicular by two thirds of its length. For p1 = (0,0) and p2 =
						// (30,0), the loci span y from 0 to -20 and from 0 to 20.
						ppDx = 2d * (p1.x - p2.x) / 3;
						ppDy = 2d * (p1.y - p2.y) / 3;
						ppLocus = new CyclicPointSet(
								new int[] { (int) p1.x, (int) p2.x, 
								(int) (p2.x - ppDy), (int) (p1.x - ppDy) }, 
								new int[] { (int) p1.y, (int) p2.y, 
								(int) (p2.y + ppDx), (int) (p1.y + ppDx) }, 4);
						ppLocus2 = new CyclicPointSet(
								new int[] { (int) p1.x, (int) p2.x, 
								(int) (p2.x + ppDy), (int) (p1.x + ppDy) }, 
								new int[] { (int) p1.y, (int) p2.y, 
								(int) (p2.y - ppDx), (int) (p1.y - ppDx) }, 4);
						boolean containsCyclicPointSet1 = false;
						boolean containsCyclicPointSet2 = false;
						for (int tt = 0; tt < pattern.size(); tt++) {
							FinderPattern other = (FinderPattern) pattern
									.get(tt);
							if ((other.equals(pp1)) 
									|| (other.equals(pp2)))
								continue;
							if ((!containsCyclicPointSet1)
									&& (ppLocus.matches(other.center))) {
								containsCyclicPointSet1 = true;
							}
							if ((!containsCyclicPointSet2) 
									&& (ppLocus2.matches(other.center))) {
								containsCyclicPointSet2 = true;
							}
							// A pair with other candidates on both sides of it is dropped before
							// any triple is built from it.
							if (containsCyclicPointSet1 && containsCyclicPointSet2) {
								ok = false;
								break;
							}
						}
					}
				}
				if (!ok)
					continue;
				for (int j = 0; j < n; j++) {
					if ((travX != j) && (travY != j)) {
						FinderPattern point3 = (FinderPattern) points
								.get(j);
						tasks.add(new PatternCandidateFinder(this, 
										decoder, adapter, blockThreshold, 
										point1, point2, point3, prevTargets, 
										this.context));
					}
				}
			}
		}
		// Tasks run in order only when flag is 0 or progress is null. The first non-null compute()
		// result ends the method, and an exception from one task moves on to the next.
		final boolean reading = flag == 0 || progress == null;
		if (reading) {
			for (EnumerationIterator ti = tasks.iterator(); ti.hasNext();) {
				Computation task = (Computation) ti.next();
				try {
					if (task.compute() != null)
						return;
				} catch (Exception ex) {
				}
			}
		}
	}
}
