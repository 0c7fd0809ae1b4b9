/**
 * RSS-14 scan state.
 */
public final class Rss14Writer extends ScanState {

	/**
	 * Finder widths as three digits, indexed by finder value.
	 */
    private static final int[] FINDER_WIDTHS = { 382, 355, 337, 319, 274, 256, 238, 157, 139 };

	/**
	 * Checksum weights, one row per symbol side.
	 */
	private static final int[][] WEIGHT_TABLE =  {{   1,   3,   9,  27,   2,   6,  18,  54 }, 
	                                              {   4,  12,  36,  29,   8,  24,  72,  58 }, 
	                                              {  16,  48,  65,  37,  32,  17,  51,  74 }, 
	                                              {  64,  34,  23,  69,  49,  68,  46,  59 } 
	                                                  };

	/**
	 * Maps finder widths to finder values.
	 */
	private static ObjectMap codeTable = null;

	static {

		// Create the map.
		codeTable = new ObjectMap();

		// Put the code table.
		for (int i = 0; i < 9; i++) {
			// Keys are three module widths read as decimal digits, as built in lookupCodeword;
			// widths 3, 8, 2 give key 382 and finder value 0.
			codeTable.put(new Integer(FINDER_WIDTHS[i]), new Integer(i));
		}
	}

	/**
	 * Detection mode.
	 */
	public final int getMode() {

		return 18;
	}

	/**
	 * Threshold for the given run count, -1 if unsupported.
	 */
	public final int getThreshold(int runCount) {

		return (runCount == 27) ? 27 : -1;
	}

	/**
	 * Is the finder ready to find RSS-14s?
	 */
	public final boolean isReady() {
		
		return true;
	}

	/**
	 * Slides over the runs and records every finder pattern found, returns the minimum run length.
	 */
	public final int computeRun(int x, int y, int runCount, int[] runs, int direction, int threshold, int task) {

		// Offset.
		int offset = (runs[0] == 0) ? 1 : 0;

		// Run width.
		int width = 0;

		// Run length.
		int length = runs[offset];

		// Sum the first five runs.
		for (int i = 1; i < 5; i++) {
			// Length is the total of the window runs[offset..offset+4]; an empty first run is
			// skipped, which also changes which windows take the even branch.
			length += runs[offset + i];
		}

		// Minimum run length.
		int min = Integer.MAX_VALUE;

		// Scratch buffers for the codeword lookup.
		int[] even = new int[3];
		int[] odd = new int[3];
		// A window is kept only when its pair ratio, an integer division such as (5 + 4) / (1 + 1)
		// = 4, lies in 4..9.
		int[] rem = new int[3];

		// Begin sliding.
		while ((offset + 5) <= runCount) {

			// Even number.
			if ((offset % 2) == 0) {

				// Ratio of the run pairs.
				width = (runs[offset + 1] + runs[offset + 2]) / (runs[offset + 3] + runs[offset + 4]);

				// Bad first part ?
				if ((width < 4) || (width > 9)) {
					// Not a finder, skip.
				}
				// Reconstitute the RSS-14.
				else if ((width = lookupCodeword(runs, offset, true, even, odd, rem)) >= 0) {

					// Get new run.
					createMatch(x, y, runs, offset, 5, direction, width, true, threshold, task);

					// Min length.
					if (length < min) {
						// Only windows that yield a finder value count, so a call that finds none
						// returns Integer.MAX_VALUE.
						min = length;
					}
				}
			}
			// Odd number.
			else {

				// Ratio of the run pairs.
				width = (runs[offset + 2] + runs[offset + 3]) / (runs[offset] + runs[offset + 1]);

				// Bad first part ?
				if ((width < 4) || (width > 9)) {
					// Not a finder, skip.
				}
				// Reconstitute the RSS-14.
				else if ((width = lookupCodeword(runs, offset + 2, false, even, odd, rem)) >= 0) {

					// Get new run.
					createMatch(x, y, runs, offset, 5, direction, width, false, threshold, task);

					// Min length.
					if (length < min) {
						min = length;
					}
				}
			}

			// Update offset and length.
			length -= runs[offset++];
			// Slides one run right; the loop reads up to runs[runCount], so runs needs at least
			// runCount + 1 entries.
			length += runs[offset + 4];
		}

		return min;
	}

	/**
	 * Checks the finder values of a pair and adds a candidate result if they match.
	 */
	public final boolean matchPattern(int runCount, int[] runs, EdgeTracker dark, EdgeTracker light, ObjectList lines, ObjectMap reporter) {

		// Finder value 1 and 2.
		int checksum = (dark.extent % 100) + (light.extent % 100);
		// Extents pack value * 100 + checksum, so % 100 takes the two checksums, summed and
		// reduced mod 79.
		int finders = (checksum % 79);

		// Align the value.
		finders = ((finders >= 8) ? (finders + 1) : finders);
		// Skipping 8 and 72 maps 0..78 onto 0..80 without them, giving two finder values in 0..8;
		// e.g. 71 becomes 73, giving 8 and 1.
		finders = ((finders >= 72) ? (finders + 1) : finders);

		// Check the finder values.
		if (((finders / 9) == dark.offset) && ((finders % 9) == light.offset)) {

			// Create the result filter.
			String value = Long.toString((4537077L * (dark.extent / 100)) + (light.extent / 100));
			// The halves combine as dark * 4537077 + light; dark 2 and light 5 give "9074159".
			candidates.add(new ResultFilter(value, 13, -1, dark, light, 18));

			return true;
		}

		return false;
	}

	/**
	 * Aligns the lines of each candidate pair and moves its elements.
	 */
	public final void prune() {

		// Call super.
		super.prune();

		// Make the bars regular
		for (EnumerationIterator e = candidates.iterator(); e.hasNext();) {

			// Get the light and dark bars.
			ResultFilter res = (ResultFilter) e.next();
			EdgeTracker dark = res.leftScan;
			EdgeTracker light = res.rightScan;

			// Normalize direction.
			Segment dl = dark.line;
			Segment ll = light.line;

			dl.snapTo(ll);
			ll.snapTo(dl);

			// Center runs.
			rotateElement(dark, true);
			// The dark element shifts with the sign inverted, the light one without, so they move
			// in opposite directions.
			rotateElement(light, false);
		}
	}

	/**
	 * Rotate run.
	 */
	private static void rotateElement(EdgeTracker run, boolean sign) {

		// Direction vector.
		int dx, dy;
		double vx, vy;

		// Slope f(x)=m*x
		double m = run.gradient;

		// Scaled width.
		int step = run.estimateWidth();
		// Scales the width by 4/3 with truncation, e.g. 30 becomes 40 and 31 becomes 41.
		step = (step * 20) / 15;

		// Snap run horizontaly, compute distance.
		int dir = run.direction;
		double dst = Math.sqrt((m * m) + 1);
		vx = m / dst;
		vy = 1 / dst;
		dx = (int) (((double) step) * vy * vy);
		// (vx, vy) is the unit vector of (m, 1); slope 0 gives (step, 0), slope 1 about (step/2,
		// step/2).
		dy = (int) (((double) step) * vy * vx);

		// Reorient.
		switch (dir) {

		case 90:
			dy = -dy;
			break;

		case 180: {
			int tmp = dx;
			dx = -dy;
			dy = tmp;
			break;
		}

		case 270:
			dx = -dx;
			break;

		case 360: {
			int tmp = dx;
			dx = dy;
			dy = -tmp;
			break;
		}
		}

		// Inverse if needed.
		if (sign) {
			dx = -dx;
			dy = -dy;
		}

		// Move element.
		run.shift(dx, dy);
	}

	/**
	 * Moves the active elements and keeps those still decoded.
	 */
	public final void locateElements(DecodeSink matrix) {

		// Next line.
		ObjectList kept = new ObjectList();
		for (EnumerationIterator e = activeForward.iterator(); e.hasNext();) {
			EdgeTracker run = (EdgeTracker) e.next();
			if (moveElement(run, true, matrix)) {
				// Elements that no longer decode are dropped by rebuilding the list.
				kept.add(run);
			}
		}

		// New array.
		activeForward = kept;

		// Next line.
		kept = new ObjectList();
		for (EnumerationIterator e = activeBackward.iterator(); e.hasNext();) {
			EdgeTracker run = (EdgeTracker) e.next();
			if (moveElement(run, false, matrix)) {
				kept.add(run);
			}
		}

		// New array.
		activeBackward = kept;
	}

	/**
	 * Decodes the element on both sides and updates its extent.
	 */
	private boolean moveElement(EdgeTracker run, boolean direction, DecodeSink matrix) {

		// Next step size.
		int size = run.estimateWidth();
		if (!direction) {
			size = -size;
		}

		// Make translation.
		int dir = run.direction;
		PointDouble a = run.line.start;
		PointDouble b = run.line.end;

		// Setup a/b vector.
		double x1 = a.x;
		double y1 = a.y;
		double x2 = b.x;
		double y2 = b.y;

		// Compute the coordinates for a explorer shifted by 'size' pixels.
		PointDouble loc1 = null;
		PointDouble loc2 = null;

		// Flip.
		switch (dir) {

		case 90:
			loc1 = new PointDouble(x1 + size, y1);
			loc2 = new PointDouble(x2 + size, y2);
			break;
		case 180:
			loc1 = new PointDouble(x1, y1 + size);
			loc2 = new PointDouble(x2, y2 + size);
			break;
		case 270:
			loc1 = new PointDouble(x1 - size, y1);
			loc2 = new PointDouble(x2 - size, y2);
			break;
		case 360:
			loc1 = new PointDouble(x1, y1 - size);
			loc2 = new PointDouble(x2, y2 - size);
			break;
		}

		// Start and end point.
		PointDouble loc1p = run.line.project(loc1);
		PointDouble loc2p = run.line.project(loc2);

		// And the first vector perpendicular point.
		int st = findEdgeIntersections(loc1p, loc2p, direction, true, run, matrix);

		// Move further if possible.
		if (st == -1) {
			return false;
		}

		// Extract 'st'.
		int st0 = st % 100;
		int st1 = st / 100;

		// And the second vector perpendicular point.
		double delx = a.x - loc1p.x;
		double dely = a.y - loc1p.y;
		// Each shifted point moves again by the gap between the segment end and its projection,
		// giving the line for the second side.
		loc1 = new PointDouble(loc1.x + delx, loc1.y + dely);

		delx = b.x - loc2p.x;
		dely = b.y - loc2p.y;
		loc2 = new PointDouble(loc2.x + delx, loc2.y + dely);

		// End point
		st = findEdgeIntersections(loc1, loc2, direction, false, run, matrix);

		// Move further if possible.
		if (st == -1) {
			return false;
		}

		// Set the width if ok.
		st0 = (st % 100) + st0;
		if (st0 >= 79) {
			// Each checksum is below 79, so one subtraction keeps the sum in 0..78; e.g. 50 + 40 =
			// 90 becomes 11.
			st0 = st0 - 79;
		}

		// New width.
		st1 = st1 * 1597 + (st / 100);
		// The first value is scaled by 1597 and the second added: 3 and 10 give 4801, and with
		// checksum 11 the extent is 480111.
		run.extent = (st1 * 100) + (st0);

		// Ok.
		return true;
	}

	/**
	 * Decodes along the line and returns the most frequent value, or -1.
	 */
	private int findEdgeIntersections(PointDouble start, PointDouble end, boolean direction, boolean sign, EdgeTracker run, DecodeSink matrix) {

		// Run direction.
		int dir = run.direction;
		FrequencyCounter histogram = new FrequencyCounter();

		// Runs array.
		int[] runs = new int[8];
		int[] odds = new int[8];
		int[] evens = new int[6];
		int[] prod = new int[6];

		// Search path from start to end point using a line approxymation.
		double x1 = start.x;
		double y1 = start.y;
		double x2 = end.x;
		double y2 = end.y;

		// Scan step across the line.
		int dx = 0;
		int dy = 0;

		// Line model: y = ax + b
		double a = 0;
		double b = 0;
		int len = 0;

		// Decoded value.
		int ret = 0;

		// Up
		int dt = (direction) ? -1 : 1;

		// Flip.
		dt *= (sign) ? 1 : -1;

		// The relevant coordinates.
		int cx, cy;

		// Try decoding the run at each location.
		if ((dir == 90) || (dir == 270)) {

			// Line X=AY+B
			a = (x2 - x1) / (y2 - y1);
			b = x1 - (a * y1);

			// Length.
			len = (int) y1;

			// Location delta.
			dx = (dir == 90) ? 1 : -1;
			// dt first sets which side the probe scans across; it is then reused as the step along
			// the line.
			dx *= dt;

			// Step along the line.
			dt = (y2 > y1) ? 1 : -1;

			// Do it.
			while (dt * len <= dt * ((int) y2)) {

				// Decode.
				cx = ((int) ((a * len) + b + 0.5));
				// Adding 0.5 before the cast rounds to nearest only for non-negative coordinates,
				// since the cast truncates toward zero.
				cy = len;
				ret = decodeSymbol(cx, dx, cy, dy, direction, sign, matrix, run, runs, odds, evens, prod);
				if (ret != -1) {
					histogram.increment(ret);
				}

				// Next step.
				len += dt;
			}
		} else {

			// Line Y=AX+B
			a = (y2 - y1) / (x2 - x1);
			b = y1 - (a * x1);

			// Length.
			len = (int) x1;

			// Location delta.
			dy = (dir == 180) ? 1 : -1;
			dy *= dt;

			// Step along the line.
			dt = (x2 > x1) ? 1 : -1;

			// Do it.
			while (dt * len <= dt * ((int) x2)) {

				// Decode.
				cx = len;
				cy = (int) ((a * len) + b + 0.5);
				ret = decodeSymbol(cx, dx, cy, dy, direction, sign, matrix, run, runs, odds, evens, prod);
				if (ret != -1) {
					histogram.increment(ret);
				}

				// Next step.
				len += dt;
			}
		}

		// Most frequent count.
		try {
			ret = histogram.mostFrequent();
		} catch (Exception e) {
			// Any exception from mostFrequent is reported as -1, like a failed decode.
			ret = -1;
		}

		// Return index.
		return ret;
	}

	/**
	 * Decode symbol.
	 */
	private int decodeSymbol(int x, int dx, int y, int dy, boolean dir, boolean sign, DecodeSink matrix, EdgeTracker run, int[] runs, int[] buffer, int[] temp1, int[] temp2) {

		// Theoretical alignement value.
		int side = (dir) ? ((sign) ? 1 : 2) : ((sign) ? 3 : 4);

		// Intensity threshold and maximum run width.
		int threshold = run.bound;
		// side maps the direction and sign pair to 1..4 and picks WEIGHT_TABLE row side - 1.
		int maxRun = run.estimateWidth();
		int cur = 0;
		int old = (dir) ? 0 : 255;
		int i = 0;

		cur = (matrix.getIntensity(x, y) < threshold) ? 0 : 255;

		// Get to the edge.
		if (cur != old) {

			// Find next bloc.
			while (true) {

				// Next pixel.
				x = x + dx;
				y = y + dy;

				// Get intensity.
				cur = ((matrix.getIntensity(x, y) < threshold) ? 0 : 255);

				// Exit ?
				if (cur == old) {
					break;
				}

				// Too far ?
				if (++i > (maxRun / 8)) {
					// Either edge search gives up after maxRun / 8 steps, e.g. 5 for a width of
					// 40.
					return -1;
				}
			}
		} else {
			
			// Find initial bloc.
			while (true) {

				// Get intensity.
				cur = (matrix.getIntensity(x - dx, y - dy) < threshold) ? 0 : 255;

				// Exit ?
				if (cur != old) {
					break;
				}

				// Previous pixel.
				x = x - dx;
				y = y - dy;

				// Too far ?
				if (++i > (maxRun / 8)) {
					return -1;
				}
			}
		}

		// Run count.
		int count = 0;

		// Last run.
		int last = runs.length - 1;

		// Clear runs.
		runs[last] = 0;

		// Count.
		int limit = 0;

		// Decode the RSS-14.
		while (true) {

			// Intensity
			cur = (matrix.getIntensity(x, y) < threshold) ? 0 : 255;

			// Decrement.
			if (cur == old) {
				// Runs fill from runs[7] down to runs[0]; the colour change after runs[0]
				// completes all eight.
				runs[last]++;
			} else if (--last < 0) {

				// Module count of the symbol.
				limit = (sign) ? 16 : 15;

				// Copy the runs.
				for (int z = 0; z < 8; z++) {
					buffer[z] = runs[z];
				}

				// Initial maximum (length scale for processing)
				int width = buffer[0];

				// Get the max width.
				for (int k = 1; k < 8; k++) {
					width = (width + buffer[k]);
				}

				// Enumerate runs.
				for (int k = 0; k < 6; k++) {
					temp2[k] = buffer[k] + buffer[k + 1];
					// Each adjacent pair becomes modules as pair sum * limit / total; 12 of 64
					// pixels with limit 16 give 3.
					temp1[k] = (temp2[k] * limit) / width;

					// Round to nearest (remainder.)
					if (((temp2[k] * limit) % width) > (width / 2)) {
						temp1[k]++;
					}

					// Out of range.
					if ((temp1[k] < 2) || (temp1[k] > 9)) {
						// Every pair must span 2..9 modules.
						return -1;
					}
				}

				// Update buffer (+ or -)
				buffer[0] = 1;

				// Recompute values.
				count = 1;
				int smin = 10;
				int dmin = 1;
				// With buffer[0] at 1, each element is its pair width minus the previous one;
				// pairs 3 and 4 give 1, 2, 2. This branch always returns, so resetting count
				// leaves the pixel cap unaffected.
				for (int k = 1; k < 6; k = k + 2) {

					// Compute scores for s.
					buffer[k] = temp1[k - 1] - buffer[k - 1];
					buffer[k + 1] = temp1[k] - buffer[k];

					// Update.
					count = count + buffer[k] + buffer[k + 1];

					// Min.
					smin = (buffer[k] < smin) ? buffer[k] : smin;
					dmin = (buffer[k + 1] < dmin) ? buffer[k + 1] : dmin;
				}

				// Calibrate string.
				buffer[7] = limit - count;

				// Min.
				smin = (buffer[7] < smin) ? buffer[7] : smin;

				// Compute calibration.
				int cal = 0;
				// Adding cal to even elements and subtracting it from odd ones keeps every pair
				// width and the total; limit 16 brings the smallest odd element to 1, limit 15
				// raises the smallest even one to 1.
				if ((limit == 16) && (smin != 1)) {
					cal = smin - 1;
				} else if ((limit == 15) && (dmin != 1)) {
					cal = -dmin + 1;
				}

				// Calibrate.
				if (cal != 0) {
					for (int k = 0; k < 8; k = k + 2) {
						buffer[k] += cal;
						buffer[k + 1] -= cal;
					}
				}

				// Check final length.
				int ss = 0;
				int ds = 0;
				for (int k = 0; k < 4; k++) {
					temp2[k] = buffer[k << 1];
					temp1[k] = buffer[(k << 1) + 1];
					ss += temp2[k];
					// ds must be even; ss must be even for limit 16 and odd for limit 15.
					ds += temp1[k];
				}

				// Final check.
				if ((((ds % 2) != 0)) || ((limit == 16) && ((ss % 2) != 0)) || ((limit == 15) && ((ss % 2) == 0))) {
					
					// Rescale the runs to the module count.
					int scale = 0;
					for (int z = 0; z < 8; z++) {
						scale += runs[z];
						// Fallback scales the raw runs straight to modules, overwriting the
						// caller's scratch array.
						runs[z] *= limit;
					}
					
					// Round each run, carrying the remainder to the next one.
					int lim = -1;
					int lla = -1;
					for (int k = 0; k < 8; k++) {
						lim = runs[k] / scale;
						lla = runs[k] % scale;
						if (((lim == 0)) || (lla > (scale / 2))) {
							lim++;
							// Each run rounds to nearest with its remainder carried on, never
							// below one module; 160 over 64 gives 2 with 32 carried.
							lla = lla - scale;
						}
						if (k < 7) {
							runs[k + 1] += lla;
						}	
						buffer[k] = lim;
					}					
					
					// Check again.
					ss = 0;
					ds = 0;
					for (int k = 0; k < 4; k++) {
						temp2[k] = buffer[k << 1];
						temp1[k] = buffer[(k << 1) + 1];
						ss += temp2[k];
						ds += temp1[k];
					}

					// Still inconsistent, give up.
					if ((((ds % 2) != 0)) || ((limit == 16) && ((ss % 2) != 0)) || ((limit == 15) && ((ss % 2) == 0))) {
						return -1;
					}
				}

				// Compute indices.
				int lds = 0;
				int lss = 0;
				int lsc = 0;
				int mul = 0;
				if (limit == 15) {
					if (ss == 5) {
						lds = 2;
						lss = 7;
						lsc = 0;
						mul = 4;
					} else if (ss == 7) {
						lds = 4;
						lss = 5;
						lsc = 336;
						mul = 20;
					} else if (ss == 9) {
						lds = 6;
						lss = 3;
						lsc = 1036;
						mul = 48;
					} else if (ss == 11) {
						lds = 8;
						lss = 1;
						lsc = 1516;
						mul = 81;
					} else {
						return -1;
					}

					// Compute both values.
					lds = computeCombinations(temp2, 4, lds, 0);
					lss = computeCombinations(temp1, 4, lss, 1);

					// Combine them.
					lds = lss * mul + lds + lsc;
				} else {
					if (ss == 12) {
						lds = 8;
						lss = 1;
						lsc = 0;
						mul = 1;
					} else if (ss == 10) {
						lds = 6;
						lss = 3;
						lsc = 161;
						mul = 10;
					} else if (ss == 8) {
						lds = 4;
						lss = 5;
						lsc = 961;
						mul = 34;
					} else if (ss == 6) {
						lds = 3;
						lss = 6;
						lsc = 2015;
						mul = 70;
					} else if (ss == 4) {
						lds = 1;
						lss = 8;
						lsc = 2715;
						mul = 126;
					} else {
						return -1;
					}

					// Compute both values.
					lds = computeCombinations(temp2, 4, lds, 1);
					lss = computeCombinations(temp1, 4, lss, 0);

					// Combine them.
					lds = lds * mul + lss + lsc;
				}

				// Decoded value.
				int value = lds;
				if (value == -1) {
					return -1;
				}
				int crc = 0;

				// The checksum weights row.
				int row = side - 1;
				// The checksum is below 79, so it fits the two low decimal digits of the result.
				for (int k = 0; k < 8; k++) {
					crc += buffer[k] * WEIGHT_TABLE[row][k];
				}

				// Checksum modulo 79.
				crc = crc % 79;

				// Generate value.
				lds = value * 100 + crc;

				// Decoded !
				return lds;
			} else {

				// Start a new run.
				runs[last] = 1;
			}

			// Update arguments for next loop.
			old = cur;

			// Increase the loop count.
			count++;
			// count also counts pixels walked; the decode stops after maxRun * 2, e.g. 80 for a
			// width of 40.
			if (count > (maxRun * 2)) {
				return -1;
			}

			// Update location values.
			x += dx;
			y += dy;
		}
	}

	/**
	 * Compute possible combinations for the maximum element width and the narrow flag.
	 */
	private static int computeCombinations(int[] width, int N, int maxWidth, int noNarrow) {

		// Compute total span.
		int sum = 0;
		int val = 0;
		int mask = 0;

		// Sum.
		for (int i = 0; i < N; i++) {
			sum = sum + width[i];
		}

		// Iterate ...
		for (int i = 0; i < (N - 1); i++) {

			// Element width.
			int nt = 1;

			// Set bit index I.
			mask = mask | (1 << i);
			// mask keeps a bit for each element left at width 1; it is 0 only when no element so
			// far stayed at width 1.
			while (nt < width[i]) {

				// Binomial tree.
				int res = binomial(sum - nt - 1, N - i - 2);

				// Check combos.
				if ((noNarrow == 0) && (mask == 0) && ((sum - nt) - (N - i - 1) >= (N - i - 1))) {
					res = res - binomial(sum - nt - (N - i), N - i - 2);
				}

				// Constrain res until max.
				if ((N - i - 1) > 1) {

					// Recompute
					int nm = 0;
					for (int mxw = sum - nt - (N - i - 2); mxw > maxWidth; mxw--) {
						nm += binomial(sum - nt - mxw - 1, N - i - 3);
					}

					// Subtract from result.
					res -= nm * (N - 1 - i);
				} else {
					if ((sum - nt) > maxWidth) {
						res--;
					}
				}

				// Increase count.
				val = val + res;

				// Next value.
				nt = nt + 1;

				// UnSet bit index I.
				mask = mask & ~(1 << i);
			}

			// Next step.
			sum -= nt;
		}

		return val;
	}

	/**
	 * Compute the binomial coefficient.
	 */
	private static int binomial(int n, int k) {

		// Local values. 
		int result = 1;

		// Smaller and larger denominator.
		int a;
		int b;
		if ((n - k) > k) {
			a = k;
			b = n - k;
		} else {
			a = n - k;
			b = k;
		}

		// Divisor.
		int j = 1;

		// Exact solution.
		while (n > b) {
			result *= n;
			if (j <= a) {
				// After j steps the result is j consecutive integers over j!, so each division is
				// exact; C(5, 2) goes 5, 20, 10.
				result /= j;
				j++;
			}
			n--;
		}

		// Small factor cannot be factor out in the loop above ..
		while (j <= a) {
			result /= j;
			j++;
		}

		return result;
	}
	
	/**
	 * Compute codeword.
	 */
	private static int lookupCodeword(int[] runs, int start, boolean dir, int[] temp0, int[] temp1, int[] temp2) {
		
		// Check offsets.
		boolean bad = false;
		
		// Sum.
		int sum = 0;

		// Step 1. adjust to the max range and clear values.
		for (int k = 0; k < 3; k++) {
			// dir false reads the runs reversed; the sum does not depend on order.
			temp0[k] = runs[start + ((dir) ? k : (2 - k))] * 13;
			sum = sum + runs[start + k];
		}

		// Initial value.
		for (int k = 0; k < 3; k++) {
			temp1[k] = temp0[k];
		}

		// Enumerate runs.
		int off1 = -1;
		int off2 = -1;
		for (int k = 0; k < 3; k++) {
			off1 = (temp1[k] / sum);
			off2 = (temp1[k] % sum);

			// Round to nearest (remainder.)
			if (((off1 == 0)) || (off2 > (sum / 2))) {
				off1++;
				off2 -= sum;
			}

			// Some clamping.
			if (k == 0) {
				if (off1 >= 5) {
					bad = true;
					break;
				} else if (off1 == 4) {
					off1 = 3;
					// The first width may be at most 3 and the second at most 8; one over is
					// clamped with its remainder restored, more is rejected.
					off2 += sum;
				}
			} else if (k == 1) {
				if (off1 >= 10) {
					bad = true;
					break;
				} else if (off1 == 9) {
					off1 = 8;
					off2 += sum;
				}
			} else {
				if (off1 >= 11) {
					bad = true;
				} else if (off1 == 10) {
					off1 = 9;
					temp1[1]++;
				} else if (off1 == 1) {
					off1 = 2;
					// The third width is kept in 2..9 by moving one module to or from the second.
					temp1[1]--;
				}
			}

			// Add remainder.
			temp2[k] = off2;
			if (k < 2) {
				temp1[k + 1] += off2;
			}

			// Update off.
			temp1[k] = off1;
		}

		// Build the digit set.
		if (!bad) {
			int value = 0;
			for (int k = 0; k < 3; k++) {
				// Runs 6, 16, 4 scale to 78, 208, 52 over 26, giving 3, 8, 2 and key 382.
				value = value * 10 + temp1[k];
			}

			// Return the code.
			Object code = codeTable.get(new Integer(value));
			if (code != null) {
				return ((Integer) code).intValue();
			}
		}

		return -1;
	}

	/**
	 * Pads the code to 13 digits and appends the check digit.
	 */
	public final String describe(String code) {

		// New StringBuffer.
		StringBuffer temp = new StringBuffer();

		// Build the standard 13-digit value by zero padding the 
		// left.
		int padding = 13 - code.length();
		for (int i = 0; i < padding; i++) {
			temp.append('0');
		}

		// Concatenate.
		temp.append(code);

		// Modulo ten check digit over the 13 digits.
		int sum = 0;
		for (int i = 0; i < 13; i++) {

			// Char.
			int c = ((int) (temp.charAt(i))) - '0';

			// Weight even positions by three.
			if ((i % 2) == 0) {
				c = (c * 3);
			}

			// Increase sum.
			sum += c;
		}

		// Compute parity.
		int parity = sum % 10;
		// "1" pads to twelve zeros and 1, weighted sum 3, check digit 7: "00000000000017".
		parity = (parity != 0) ? (10 - parity) : parity;

		// Add parity.
		temp.append((char) (parity + '0'));

		return new String(temp);
	}
}
