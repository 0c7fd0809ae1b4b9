public final class Boundary {
	
	private AztecReader reader;
	
	private Rectangle bounds;
	private BitMatrix pixels;
	private int threshold;
	public PointDouble[] points;
	private Point gridSize;
	private int row, col;

	private Point2[] horizontalSeam = null, verticalSeam = null;
	private int[][] mask = null;
	
	// Size tables; not referenced within this class
	private final static int[][] A = {
		{ 8, 10, 12, 14, 16, 18, 20, 22, 24 },
		{ 14, 16, 18, 20, 22, 24 },
		null,
		{ 14, 16, 18, 20, 22, 24 },
		null,
		{ 18, 20, 22 }
	};
	private final static int[][] B = {
		{ 6, 16 },
		{ 10, 24 }
	};
	private final static int[][] C = {
		{ 6, 14 },
		{ 10, 16 },
		{ 14, 16 },
		{ 14, 22 }
	};
	
	/**
	 * Copies each corner so that refine(), which moves corners in place, never changes the
	 * caller's points; gridSize, pixels and reader are shared by reference.
	 */
	public Boundary(AztecReader reader, BitMatrix pixels, int threshold, PointDouble points[], Point gridSize, int row, int col) {
		
		this.reader = reader;
		// Bounds are read once here; every intersection result is made relative to this rectangle.
		this.bounds = reader.bounds;
		
		this.pixels = pixels;
		this.threshold = threshold;
		this.points = new PointDouble[points.length];
		for (int i = 0; i < points.length; i++)
			this.points[i] = new PointDouble(points[i].x, points[i].y);
		this.gridSize = gridSize;
		this.row = row;
		this.col = col;
		
	}
	
	/**
	 * Release all heavily referenced objects
	 */
	public final void release() {
		// After this call bounds and points are null, so intersect, isInk, refine, traceSeam,
		// buildMask and toString must not run again on this block.
		this.bounds = null;
		this.points = null;
	}

	
	/**
	 * Determine the intersection of two lines using homogenous co-ordinates.
	 * The result is given in pixels relative to the bounds.
	 */
	private Point2 intersect(int column, int row, int height, int width, boolean checkSeams) {
		
		// Determine line attributes
		double topX = points[0].x + (points[1].x - points[0].x) * (column + 1) / (width + 2);
		// Corners are used in the order 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
		// The edge is split into width + 2 steps and index column maps to step column + 1. Column
		// -1 therefore lands on corner 0 and column width + 1 on corner 1; with width 10, column 0
		// lies 1/12 of the way along.
		double topY = points[0].y + (points[1].y - points[0].y) * (column + 1) / (width + 2);
		double bottomX = points[3].x + (points[2].x - points[3].x) * (column + 1) / (width + 2);
		double bottomY = points[3].y + (points[2].y - points[3].y) * (column + 1) / (width + 2);
		double leftX = points[0].x + (points[3].x - points[0].x) * (row + 1) / (height + 2);
		double leftY = points[0].y + (points[3].y - points[0].y) * (row + 1) / (height + 2);
		double rightX = points[1].x + (points[2].x - points[1].x) * (row + 1) / (height + 2);
		double rightY = points[1].y + (points[2].y - points[1].y) * (row + 1) / (height + 2);
		
		// Adjust corners to new points
		if (checkSeams) {
			
			// A seam traced by this block replaces the straight right edge. Row must be below the
			// seam length, which traceSeam sets to its width argument.
			if (this.horizontalSeam != null) {
				rightX = this.horizontalSeam[row].column;
				rightY = this.horizontalSeam[row].row;
			}
			if (this.col > 0) {
				// The left edge comes from the right seam of the block to the left, so
				// neighbouring blocks share one boundary. That block must already exist in
				// reader.blocks.
				Boundary left = reader.blocks[this.row][this.col - 1];
				if (left.horizontalSeam != null) {
					leftX = left.horizontalSeam[row].column;
					leftY = left.horizontalSeam[row].row;
				}
			}
			if (this.verticalSeam != null) {
				bottomX = this.verticalSeam[column].column;
				bottomY = this.verticalSeam[column].row;
			}
			// Likewise the top edge comes from the bottom seam of the block above.
			if (this.row > 0) {
				Boundary above = reader.blocks[this.row - 1][this.col];
				if (above.verticalSeam != null) {
					topX = above.verticalSeam[column].column;
					topY = above.verticalSeam[column].row;
				}
			}
			
		}
		
		// Find intersection of lines under homogeneous cordinates
		double resultX = (
			((topX * bottomY - topY * bottomX) * (leftX - rightX) - 
			(topX - bottomX) * (leftX * rightY - leftY * rightX))
		);
		// These are the cross products of the two lines in homogeneous form, so no slope is formed
		// and vertical lines need no special case.
		double resultY = (
			(topX * bottomY - topY * bottomX) * (leftY - rightY) - 
			(topY - bottomY) * (leftX * rightY - leftY * rightX)
		);
		// This is zero when the top-bottom and left-right lines are parallel. The division then
		// yields an infinite or NaN coordinate, which the int cast below turns into an extreme or
		// zero value.
		double divisor = (
			(topX - bottomX) * (leftY - rightY) - 
			(topY - bottomY) * (leftX - rightX)
		);
		PointDouble intersect = new PointDouble(resultX / divisor, resultY / divisor);
		
		// Round to the nearest pixel and make relative to the bounds
		int entryX = (int)(intersect.x + 0.5) - bounds.x;
		// Adding 0.5 before the cast rounds to the nearest pixel only for non-negative
		// coordinates, because the cast truncates toward zero.
		int entryY = (int)(intersect.y + 0.5) - bounds.y;
		return new Point2(entryX, entryY);
		
	}
	
	/**
	 * Returns 1 if the given cell is dark, otherwise 0
	 * 
	 */
	public final int isInk(int column, int row, int height, int width, boolean checkSeams) {
		
		// Use the precomputed mask when it is available
		if (this.mask != null)
			return this.mask[row][column];
		
		// Determine the centre of the table cell
		Point2 entry = intersect(column, row, height, width, checkSeams);
		// The sampled pixel is one to the right of and below the computed intersection.
		int xPos = entry.column + 1;
		int yPos = entry.row + 1;
		
		// If it's on the table, check if it's within the 'ink' range or not
		if (xPos >= 0 && xPos < bounds.width && yPos >= 0 && yPos < bounds.height) {
			// A pixel strictly below the threshold counts as ink. Cells off the bounds count as
			// light.
			boolean isBlack = pixels.getPixel(bounds.x + xPos, bounds.y + yPos) < threshold;
			return isBlack ? 1 : 0;
		} else
			return 0;
		
	}
	
	/**
	 * Fine-tunes the position of the boundary.
	 * 
	 */
	public final void refine(int width, int height, int tolerance) {
		
		// Cache corner points
		double bottomX = points[2].x;
		double bottomY = points[2].y;
		double topX = 0.0, topY = 0.0;
		if (row == 0) {
			topX = points[1].x;
			topY = points[1].y;
		}
		double leftX = 0.0, leftY = 0.0;
		if (col == 0) {
			leftX = points[3].x;
			leftY = points[3].y;
		}
		
		// This start lets the first score always win, so the minimum and maximum are set before
		// any tie test.
		int bestScore = -Integer.MAX_VALUE;
		int minimumX = -1, maximumX = -1, minimumY = -1, maximumY = -1;
		// Tries every shift in a (2*tolerance+1) square. A tolerance of 0 tests only the current
		// position.
		for (int shiftY = -tolerance; shiftY <= tolerance; shiftY++) {
			for (int shiftX = -tolerance; shiftX <= tolerance; shiftX++) {
				
				// Shift the movable corners slightly and score the resulting boundary
				int score = 0;
				points[2].x = bottomX + shiftX;
				points[2].y = bottomY + shiftY;
				// Only corners not shared with an earlier block move. Corner 2 always moves.
				// Corner 1 moves only in the first row and not in the last column. Corner 3 moves
				// only in the first column and not in the last row.
				if (this.row == 0 && this.col < (gridSize.x - 1)) {
					// For first row, top-right corner can move too.
					points[1].x = topX + shiftX;
					points[1].y = topY + shiftY;
				}
				if (this.col == 0 && this.row < (gridSize.y - 1)) {
					// For first column, bottom-left corner can move too.
					points[3].x = leftX + shiftX;
					points[3].y = leftY + shiftY;
				}
				
				// Sum the alternating intensity changes along two lines just inside
				// the right and bottom edges
				double lineX1, lineY1, lineX2, lineY2;
				int value = 0;
				
				// Along the right edge
				lineX1 = points[1].x + (points[3].x - points[1].x) / (width + 2);
				// Each test line starts one grid step in from the corner (1/(n+2) of the
				// diagonal), so it runs through the outer cells rather than along the border.
				lineY1 = points[1].y + (points[3].y - points[1].y) / (height + 2);
				lineX2 = points[2].x - (points[2].x - points[0].x) / (width + 2);
				lineY2 = points[2].y - (points[2].y - points[0].y) / (height + 2);
				for (int i = 0; i <= width; i++) {
					// Determine table entry on test line
					double posX = lineX1 + (lineX2 - lineX1) * i / width;
					double posY = lineY1 + (lineY2 - lineY1) * i / width;

					int vX = (int)(posX + 0.5) - bounds.x;
					int vY = (int)(posY + 0.5) - bounds.y;

					// Add or subtract the change in intensity depending on the position
					if (vX >= 0 && vX < bounds.width && vY >= 0 && vY < bounds.height) {
						int current = pixels.getPixel(bounds.x + vX, bounds.y + vY);
						if (i > 0) {
							// Intensity changes are added on even steps and subtracted on odd
							// ones. A boundary placed on an alternating pattern gives a large
							// positive score.
							boolean addSlot = i % 2 == 0;
							if (addSlot)
								score += current - value;
							else
								score -= current - value;
						}
						// Off-image samples are skipped and value keeps the last in-bounds pixel,
						// so the next difference spans the gap.
						value = current;
					}
				}
				
				// Along the bottom edge
				lineX1 = lineX2;
				lineY1 = lineY2;
				lineX2 = points[3].x - (points[3].x - points[1].x) / (width + 2);
				lineY2 = points[3].y - (points[3].y - points[1].y) / (height + 2);
				for (int i = 0; i <= height; i++) {
					// Determine table entry on test line
					double posX = lineX1 + (lineX2 - lineX1) * i / height;
					double posY = lineY1 + (lineY2 - lineY1) * i / height;
					
					int vX = (int)(posX + 0.5) - bounds.x;
					int vY = (int)(posY + 0.5) - bounds.y;

					// Add or subtract the change in intensity depending on the position
					if (vX >= 0 && vX < bounds.width && vY >= 0 && vY < bounds.height) {
						int current = pixels.getPixel(bounds.x + vX, bounds.y + vY);
						if (i > 0) {
							boolean addSlot = i % 2 == 0;
							if (addSlot)
								score += current - value;
							else
								score -= current - value;
						}
						value = current;
					}
				}
				
				// Keep the range of shifts with the best score
				score /= (width + height);
				if (score > bestScore) {
					bestScore = score;
					minimumX = maximumX = shiftX;
					minimumY = maximumY = shiftY;
				} else if (score == bestScore) {
					// Indicate where range can be extended
					if (shiftX < minimumX)
						minimumX = shiftX;
					else if (shiftX > maximumX)
						maximumX = shiftX;
					// Ties widen the range only outward from the first best shift. The x and y
					// bounds are extended separately.
					if (shiftY < minimumY)
						minimumY = shiftY;
					else if (shiftY > maximumY)
						maximumY = shiftY;
				}
				
			}
		}
		
		// Move the corners to the centre of the best range
		int bestX = (minimumX + maximumX) / 2;
		// Integer division truncates toward zero, so a range of -3 to 0 gives -1.
		int bestY = (minimumY + maximumY) / 2;
		points[2].x = bottomX + bestX;
		points[2].y = bottomY + bestY;
		if (this.row == 0 && this.col < (gridSize.x - 1)) {
			points[1].x = topX + bestX;
			points[1].y = topY + bestY;
		}
		if (this.col == 0 && this.row < (gridSize.y - 1)) {
			points[3].x = leftX + bestX;
			points[3].y = leftY + bestY;
		}
		
	}
	
	/**
	 * Traces the bottom or right edge of the block with a Bresenham line and,
	 * if the expected number of colour changes is found, records the midpoints
	 * between them as the seam used by later intersections.
	 * @param horizontal Whether to trace the bottom edge (otherwise the right edge)
	 * @param width Grid dimension passed as the row count
	 * @param height Grid dimension passed as the column count
	 */
	public final void traceSeam(boolean horizontal, int width, int height) {
		
		// Retrieve start and end locations
		Point2 initial, terminal;
		// A horizontal trace follows the bottom line (row index width) from column -1 to column
		// height. Otherwise it follows the right line (column index height) from row -1 to row
		// width.
		if (horizontal) {
			initial = intersect(-1, width, width, height, false);
			terminal = intersect(height, width, width, height, false);
		} else {
			initial = intersect(height, -1, width, height, false);
			terminal = intersect(height, width, width, height, false);
		}
		int initialX = initial.column;
		int initialY = initial.row;
		int terminalX = terminal.column;
		int terminalY = terminal.row;
		
		int differenceX = Math.abs(terminalX - initialX);
		int differenceY = Math.abs(terminalY - initialY);
		
		// Step along the longer axis
		boolean isSteep = differenceX > differenceY;
		int major, minor;
		if (isSteep) {
			major = differenceX;
			minor = differenceY;
		} else {
			major = differenceY;
			minor = differenceX;
		}
		// Starting the error at half the major length centres the minor-axis steps along the line.
		int errorTally = major / 2;
		
		// Track current trace grid state
		int entries[] = new int[Math.max(differenceX, differenceY) + 1];
		Point2 locations[] = new Point2[entries.length];
		int tableX = initialX;
		int tableY = initialY;
		
		// Walk along the edge with a Bresenham line
		for (int i = 0; i < entries.length; i++) {
			
			// Determine intensity at current point (0 is dark, outside counts as light)
			int entry;
			// Pixels off the bounds count as light, the same value as background.
			if (tableX < 0 || tableX >= bounds.width || tableY < 0 || tableY >= bounds.height)
				entry = 1;
			else {
				boolean isBlack = pixels.getPixel(bounds.x + tableX, bounds.y + tableY) < threshold;
				entry = isBlack ? 0 : 1;
			}
			entries[i] = entry;
			locations[i] = new Point2(tableX, tableY);
			
			// Do we need to advance in this direction?
			boolean advance = false;
			errorTally -= minor;
			if (errorTally < 0) {
				advance = true;
				errorTally += major;
			}
			
			if (isSteep) {
				
				if (tableX == terminalX)
					break;
				
				if (terminalX > initialX) 
					tableX += 1;
				else 
					tableX--;
				
				if (advance) {
					if (terminalY > initialY)
						tableY++;
					else
						tableY--;
				}
				
			} else {
				
				if (tableY == terminalY)
					break;
				
				if (terminalY > initialY)
					tableY++;
				else
					tableY--;
				
				if (advance) {
					if (terminalX > initialX)
						tableX++;
					else
						tableX--;
				}
				
			}
			
		}
		
		// Count the runs of equal colour and record the midpoint between run starts
		int traceTally = 1;
		int traceRecord = entries[0];
		int traceStart = 0;
		// Holds room for up to max(height, width) + 2 runs. Index k holds the middle of run k - 1,
		// which is the run that just ended when run k began.
		int[] formSetBreaks = new int[Math.max(height, width) + 3];
		for (int i = 1; i < entries.length; i++) {
			
			if (entries[i] != traceRecord) {
				traceTally++;
				traceRecord = entries[i];
				int position = (traceStart + i) / 2;
				// Runs beyond the array length are still counted, so the length test below rejects
				// such traces.
				if (traceTally < formSetBreaks.length)
					formSetBreaks[traceTally] = position;
				traceStart = i;
			}
			
		}
		
		// Keep the seam only if the expected number of runs was found, starting on a dark one
		if (horizontal && traceTally == height + 2 && entries[0] == 0) {
			verticalSeam = new Point2[height];
			for (int i = 0; i < height; i++) {
				Point2 border = locations[formSetBreaks[i + 3]];
				// Seam points are stored in absolute image coordinates, as intersect expects when
				// it substitutes them.
				verticalSeam[i] = new Point2(border.column + bounds.x, border.row + bounds.y);
			}
		} else if (!horizontal && traceTally == width + 2 && entries[0] == 0) {
			horizontalSeam = new Point2[width]; 
			for (int i = 0; i < width; i++) {
				Point2 border = locations[formSetBreaks[i + 3]];
				horizontalSeam[i] = new Point2(border.column + bounds.x, border.row + bounds.y);
			}
		}
		
	}
	
	/**
	 * Converts to a human-readable form
	 * 
	 */
	public final String toString() {
		
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < points.length; i++) {
			String line = "[" + i + "] x=" + points[i].x + " y=" + points[i].y;
			result.append(line);
		}
		return new String(result);
		
	}
	
	/**
	 * Construct a table mask
	 * 
	 */
	public final void buildMask(int sizeX, int sizeY) {
		
		// Calculate line parameters
		GridLine[] majors, minors;
		majors = fitLines(true, sizeX, sizeY, false);
		minors = fitLines(false, sizeX, sizeY, false);
		
		// Calculate intersection points of all lines
		PointDouble[][] points = new PointDouble[sizeX + 2][sizeY + 2];
		for (int y = 0; y <= sizeY; y++) {
			for (int x = 0; x <= sizeX; x++) {
				
				// This divisor is used only when exactly one of the two lines is parameterised
				// along the other axis.
				double divisor = 1 - majors[x].gradient * minors[y].gradient;
				if (majors[x].vertical && !minors[y].vertical)
					points[x][y] = new PointDouble(
						(majors[x].intercept + minors[y].intercept * majors[x].gradient) / divisor, 
						(majors[x].intercept * minors[y].gradient + minors[y].intercept) / divisor
					);
				else if (!majors[x].vertical && minors[y].vertical)
					points[x][y] = new PointDouble(
						(minors[y].intercept + majors[x].intercept * minors[y].gradient) / divisor,
						(minors[y].intercept * majors[x].gradient + majors[x].intercept) / divisor
					);
				else if (!majors[x].vertical && !minors[y].vertical) {
					double newX = -(majors[x].intercept - minors[y].intercept) / (majors[x].gradient - minors[y].gradient);
					double newY = majors[x].gradient * newX + majors[x].intercept;
					points[x][y] = new PointDouble(newX, newY);
				} else {
					double newY = -(majors[x].intercept - minors[y].intercept) / (majors[x].gradient - minors[y].gradient);
					double newX = majors[x].gradient * newY + majors[x].intercept;
					points[x][y] = new PointDouble(newX, newY);
				}
				
			}
		}
		
		// Extrapolate one further line of points beyond the last lines
		for (int y = 0; y <= sizeY; y++)
			points[sizeX + 1][y] = new PointDouble(2 * points[sizeX][y].x - points[sizeX - 1][y].x, 2 * points[sizeX][y].y - points[sizeX - 1][y].y);
		for (int x = 0; x <= sizeX + 1; x++)
			points[x][sizeY + 1] = new PointDouble(2 * points[x][sizeY].x - points[x][sizeY - 1].x, 2 * points[x][sizeY].y - points[x][sizeY - 1].y);
		
		// Calculate centre pixel intensity of all cells
		int[][] map = new int[sizeX + 1][sizeY + 1];
		for (int y = 1; y <= sizeY + 1; y++) {
			for (int x = 1; x <= sizeX + 1; x++) {
				// Consider the four corners
				double newX = (points[x][y].x + points[x - 1][y - 1].x + points[x - 1][y].x + points[x][y - 1].x) / 4;
				double newY = (points[x][y].y + points[x - 1][y - 1].y + points[x - 1][y].y + points[x][y - 1].y) / 4;
				// fitLines returns coordinates scaled by 100, so dividing by 100 brings the cell
				// centre back to pixels relative to bounds.
				int cellValue = pixels.getPixel(bounds.x + (int)(newX / 100), bounds.y + (int)(newY / 100));
				map[x - 1][y - 1] = cellValue;
			}
		}
		
		// Assign mask value based on whether cell is super or sub-average
		mask = new int[sizeX + 1][sizeY + 1];
		int totalBlack = 0, cellsCounted = 0;
		for (int y = 0; y < sizeY; y++) {
			for (int x = 0; x < sizeX; x++) {
				
				// Consider nearest neighbours too
				int cellSum = 0;
				int cellConsider = 0;
				for (int dY = -2; dY <= 2; dY++) {
					for (int dX = -2; dX <= 2; dX++) {
						// Averages over up to a 5×5 neighbourhood clipped to the grid. The cell
						// itself is always included, so the count is never zero.
						if (x + dX >= 0 && y + dY >= 0 && x + dX < sizeX && y + dY < sizeY) {
							cellSum += map[x + dX][y + dY];
							cellConsider++;
						}
					}
				}
				cellSum /= cellConsider;
				// A cell darker than its local mean is marked 1. Cells in the last row and column
				// of the array stay 0.
				mask[x][y] = map[x][y] < cellSum ? 1 : 0;
				
			}
		}
		
	}
	
	// Fits the grid lines of one direction to the edges found in the image
	private GridLine[] fitLines(boolean aligned, int sizeX, int sizeY, boolean preciseSearch) {
		
		// Determine the scanning path through the edge points
		Point2 start1, end1, start2, end2;
		if (aligned) {
			// Aligned scans sweep across the lines at column indices; the other direction sweeps
			// across row indices. Index -1 and the size reach the corner edges.
			start1 = intersect(sizeY, -1, sizeX, sizeY, false);
			end1 = intersect(sizeY, sizeX, sizeX, sizeY, false);
			start2 = intersect(-1, -1, sizeX, sizeY, false);
			end2 = intersect(-1, sizeX, sizeX, sizeY, false);
		} else {
			start1 = intersect(-1, sizeX, sizeX, sizeY, false);
			end1 = intersect(sizeY, sizeX, sizeX, sizeY, false);
			start2 = intersect(-1, -1, sizeX, sizeY, false);
			end2 = intersect(sizeY, -1, sizeX, sizeY, false);
		}
		
		// Determine whether the main axis is vertical or horizontal
		boolean steep = Math.abs(end1.column - start1.column) > Math.abs(end1.row - start1.row);
		int startEntry = -1;
		int startDimension, endDimension;
		double angle1, angle2;
		if (steep) {
			startDimension = start1.row;
			endDimension = start2.row;
			angle1 = (double)(start2.column - start1.column) / (start2.row - start1.row);
			angle2 = (double)(end2.column - end1.column) / (end2.row - end1.row);
		} else {
			startDimension = start1.column;
			endDimension = start2.column;
			angle1 = (double)(start2.row - start1.row) / (start2.column - start1.column);
			angle2 = (double)(end2.row - end1.row) / (end2.column - end1.column);
		}
		
		// Set up the scanning variables
		int increment = endDimension > startDimension ? 1 : -1;
		ObjectList buckets = new ObjectList();
		int gridSpan = aligned ? sizeX + 1 : sizeY + 1;
		for (int i = 0; i < gridSpan; i++)
			buckets.add(new ObjectList());
		LinearRegression fittingRegression = null;
		
		// Perform spanning alignment-line scan
		for (int position = startDimension; position != endDimension; position += increment) {
			
			double progress = (double)(position - startDimension) / (endDimension - startDimension);
			
			// Determine the edge of this line
			int x1, x2, y1, y2;
			if (steep) {
				y1 = position;
				x1 = (int)(start1.column + angle1 * (y1 - start1.row) + 0.5);
				y2 = (int)(end1.row + (end2.row - end1.row) * progress + 0.5);
				x2 = (int)(end1.column + angle2 * (y2 - end1.row) + 0.5);
			} else {
				x1 = position;
				y1 = (int)(start1.row + angle1 * (x1 - start1.column) + 0.5);
				x2 = (int)(end1.column + (end2.column - end1.column) * progress + 0.5);
				y2 = (int)(end1.row + angle2 * (x2 - end1.column) + 0.5);
			}
			
			// Initialise trace data
			int differenceX = x2 - x1;
			differenceX = Math.abs(differenceX);
			int differenceY = y2 - y1;
			differenceY = Math.abs(differenceY);
			int major, minor;
			if (steep) {
				major = differenceX;
				minor = differenceY;
			} else {
				major = differenceY;
				minor = differenceX;
			}
			int errorTally = major / 2;
			int sampleSize = steep ? differenceX + 1 : differenceY + 1;
			int[] samples = new int[sampleSize];
			int tableX = x1;
			int tableY = y1;
			
			// Determine intensity at each point on this line
			while (true) {
				
				// Sample value at this point
				int value = pixels.getPixel(tableX + bounds.x, tableY + bounds.y);
				// The sample index is the distance along the stepping axis, which matches the
				// array size set above.
				int sampleNum = Math.abs(steep ? tableX - x1 : tableY - y1);
				samples[sampleNum] = value;
				
				// Shall we advance in the other dimension?
				boolean advance = false;
				errorTally -= minor;
				if (errorTally < 0) {
					advance = true;
					errorTally += major;
				}
				
				// Advance one point
				if (steep) {
					if (tableX == x2)
						break;
					
					if (x2 > x1)
						tableX += 1;
					else
						tableX--;
					
					if (advance) {
						if (y2 > y1)
							tableY++;
						else
							tableY--;
					}
				} else {
					if (tableY == y2)
						break;
					
					if (y2 > y1)
						tableY++;
					else
						tableY--;
					
					if (advance) {
						if (x2 > x1)
							tableX++;
						else
							tableX--;
					}
				}
				
			}

			// Locate the rising edges along this line and convert them to image
			// co-ordinates scaled by 100
			int localMaxX = aligned ? sizeX : sizeY;
			int[] localPeakXPeaks = extractPeaks(true, localMaxX, samples);
			Point2[] localPeakXVector = new Point2[localPeakXPeaks.length];
			for (int i = 0; i < localPeakXVector.length; i++) {
				double rate;
				if (steep) {
					rate = Math.abs((double)localPeakXPeaks[i] / (x2 * 100 - x1 * 100));
					// Peak offsets are in hundredths of a sample from x1. Going backwards, 100 is
					// subtracted so that a peak between samples k-1 and k maps to the correct
					// side.
					localPeakXVector[i] = new Point2(x2 > x1 ? x1 * 100 + localPeakXPeaks[i] : x1 * 100 - (localPeakXPeaks[i] - 100), (int)((y1 + (y2 - y1) * rate) * 100.0));
				} else {
					rate = Math.abs((double)localPeakXPeaks[i] / (y2 * 100 - y1 * 100));
					localPeakXVector[i] = new Point2((int)((x1 + (x2 - x1) * rate) * 100.0), y2 > y1 ? y1 * 100 + localPeakXPeaks[i] : y1 * 100 - (localPeakXPeaks[i] - 100));
				}
			}
			// Likewise for the falling edges
			int[] peakXPeaks = extractPeaks(false, localMaxX, samples);
			Point2[] peakXVector = new Point2[peakXPeaks.length];
			for (int i = 0; i < peakXVector.length; i++) {
				double rate;
				if (steep) {
					rate = Math.abs((double)peakXPeaks[i] / (x2 * 100 - x1 * 100));
					peakXVector[i] = new Point2(x2 > x1 ? x1 * 100 + peakXPeaks[i] : x1 * 100 - (peakXPeaks[i] - 100), (int)((y1 + (y2 - y1) * rate) * 100.0));
				} else {
					rate = Math.abs((double)peakXPeaks[i] / (y2 * 100 - y1 * 100));
					peakXVector[i] = new Point2((int)((x1 + (x2 - x1) * rate) * 100.0), y2 > y1 ? y1 * 100 + peakXPeaks[i] : y1 * 100 - (peakXPeaks[i] - 100));
				}
			}
			
			// On the first line, fit the edge positions against their grid indices
			if (position == startDimension) {
				
				startEntry = samples.length;
				// On the first scan line the expected spacing is the line length divided by
				// localMaxX + 1. With 300 samples and localMaxX 14, one step is 30000 / 15 = 2000.
				int lineLength = 100 * samples.length;
				LinearRegression spaceRegression = new LinearRegression();
				int spaceMin = lineLength / (localMaxX + 1);
				// Rising edges are expected at even indices
				for (int i = 0; i < localPeakXPeaks.length; i++) {
					// Rising edges are snapped to even grid indices and falling edges to odd ones.
					// An edge on the wrong parity moves to whichever neighbour its remainder is
					// closer to.
					int gridIndex = localPeakXPeaks[i] / spaceMin;
					if (gridIndex % 2 == 1) {
						// On an odd index, move to the nearer neighbour
						if (localPeakXPeaks[i] % spaceMin < spaceMin / 2)
							gridIndex--;
						else
							gridIndex++;
					}
					if (gridIndex >= 0 && gridIndex <= localMaxX)
						spaceRegression.addPoint(gridIndex, localPeakXPeaks[i]);
				}
				// Falling edges are expected at odd indices
				for (int i = 0; i < peakXPeaks.length; i++) {
					int gridIndex = peakXPeaks[i] / spaceMin;
					if (gridIndex % 2 == 0) {
						// On an even index, move to the nearer neighbour
						if (peakXPeaks[i] % spaceMin < spaceMin / 2)
							gridIndex--;
						else
							gridIndex++;
					}
					if (gridIndex >= 0 && gridIndex <= localMaxX)
						spaceRegression.addPoint(gridIndex, peakXPeaks[i]);
				}
				
				// Store for subsequent rows
				fittingRegression = spaceRegression;
				
			}
			
			// Assign each edge to the grid line it falls on
			double slope = fittingRegression.getSlope();
			double intercept = fittingRegression.getIntercept();
			double pointsPerSample = (double)startEntry / samples.length;
			for (int i = 0; i < localPeakXVector.length; i++) {

				// Transform from the domain of the image into that of the grid
				int gridIndex = (int)((localPeakXPeaks[i] * pointsPerSample - intercept) / slope + 0.5);
				if (gridIndex >= 0 && gridIndex <= localMaxX) {
					ObjectList bucket = (ObjectList)buckets.get(gridIndex);
					bucket.add(localPeakXVector[i]);
				}

			}
			for (int i = 0; i < peakXVector.length; i++) {

				// Transform from the domain of the image into that of the grid
				int gridIndex = (int)((peakXPeaks[i] * pointsPerSample - intercept) / slope + 0.5);
				// Falling edges never go into bucket 0, while rising edges may.
				if (gridIndex >= 1 && gridIndex <= localMaxX) {
					ObjectList bucket = (ObjectList)buckets.get(gridIndex);
					bucket.add(peakXVector[i]);
				}

			}
			
		}

		// Fit a line through the points collected for each grid line
		double[] gradients, intercepts;
		gradients = new double[buckets.size()];
		intercepts = new double[gradients.length];
		LinearRegression slopeRegression = new LinearRegression();
		LinearRegression offsetRegression = new LinearRegression();
		for (int i = 0; i < gradients.length; i++) {
			
			ObjectList list = (ObjectList)buckets.get(i);
			// Lines with three or fewer points are left at zero and add nothing to the smoothing
			// fits.
			if (list.size() <= 3)
				continue;
			else {
				
				// Calculate line parameters and add to vectors
				LinearRegression lineFit = new LinearRegression();
				
				for (int j = 0; j < list.size(); j++) {
					Point2 point = (Point2)list.get(j);
					double x = steep ? point.row : point.column;
					double y = steep ? point.column : point.row;
					lineFit.addPoint(x, y);
				}
				gradients[i] = lineFit.getSlope();
				intercepts[i] = lineFit.getIntercept();
				slopeRegression.addPoint(i, gradients[i]);
				offsetRegression.addPoint(i, intercepts[i]);
				
			}

		}

		// Smooth slopes and intercepts by fitting them linearly over the line index
		double gradient = slopeRegression.getSlope();
		double offset = slopeRegression.getIntercept();
		for (int i = 0; i < gradients.length; i++)
			gradients[i] = gradient * i + offset;
		gradient = offsetRegression.getSlope();
		offset = offsetRegression.getIntercept();
		for (int i = 0; i < intercepts.length; i++)
			intercepts[i] = gradient * i + offset;
		
		// Return as a set of grid lines
		GridLine[] gridLines = new GridLine[gradients.length];
		for (int i = 0; i < gradients.length; i++)
			gridLines[i] = new GridLine(steep, gradients[i], intercepts[i]);
		return gridLines;
		
	}
	
	// Finds the centres of the rising (or falling) edges in a trace, scaled by 100
	private static int[] extractPeaks(boolean rising, int maxSize, int[] values) {
		
		// Keep the size of each rise (or fall) between neighbouring values
		int[] gradientCurve = new int[values.length];
		for (int i = 1; i < values.length; i++) {
			int difference = values[i] - values[i - 1];
			if (rising && difference > 0) 
				gradientCurve[i] = difference;
			else if (!rising && difference < 0)
				gradientCurve[i] = -difference;
		}
		
		// Calculate the maxima positions
		int start = -1;
		// Peaks are kept only if narrower than twice the average spacing. For 300 values and
		// maxSize 15 that is 40 samples.
		int acceptableSpan = (gradientCurve.length << 1) / maxSize;
		int[] maximumPeaks = new int[values.length];
		int[] maximumMasses = new int[values.length];
		int peakMaximum = -1;
		int onPeak = 0;
		for (int i = 1; i < gradientCurve.length; i++) {
			
			// Start peak
			if (gradientCurve[i - 1] == 0 && gradientCurve[i] > 0)
				start = i;
			
			// End peak
			if (gradientCurve[i - 1] > 0 && gradientCurve[i] == 0) {
				
				// Find the almost exact mean of the peak
				int sampleSum = 0;
				int meanSum = 0;
				for (int j = start; j < i; j++) {
					sampleSum += gradientCurve[j];
					meanSum += gradientCurve[j] * j;
				}

				// Work out centre of gravity of the area
				if (sampleSum > peakMaximum)
					peakMaximum = sampleSum;
				if (i - start < acceptableSpan) {
					// The centroid is given in hundredths of a sample. Gradients 2 at index 4 and
					// 6 at index 5 give (8 + 30) * 100 / 8 = 475.
					maximumPeaks[onPeak] = (meanSum * 100) / sampleSum;
					maximumMasses[onPeak] = sampleSum;
					onPeak++;
					if (onPeak == gradientCurve.length)
						break;
				}
				
			}
			
		}
		
		// Remove peaks weaker than a third of the strongest
		for (int i = 0; i < onPeak; i++) {
			// The strongest mass includes over-wide peaks, so wide noise can raise this cut.
			// Removal keeps order by shifting the later peaks down.
			if (maximumMasses[i] < (peakMaximum / 3)) {
				for (int j = i; j < onPeak - 1; j++) {
					maximumPeaks[j] = maximumPeaks[j + 1];
					maximumMasses[j] = maximumMasses[j + 1];
				}
				onPeak--;
				i--;
			}
		}
		
		// Build a new array to hold the peaks
		int[] result = new int[onPeak];
		for (int i = 0; i < onPeak; i++)
			result[i] = maximumPeaks[i];
		return result;
		
	}
	
}
