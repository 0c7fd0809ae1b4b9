/**
 * Describes one PDF417 row indicator found along an edge: its row count, data column count and
 * error level, plus a fitted line (slope and intercept) mapped through scale and originX. matchRow
 * and overlaps compare two indicators by evaluating each line at the middle row and measuring the
 * gap between the two points. matchRow can also infer a shared data column count and write it into
 * both indicators. drawLine turns the line into a Segment, with the axes set according to the
 * direction.
 */
public final class Pdf417RowIndicator {
	private EdgeTracker edge;
	private int direction;
	public int rows;
	public int dataColumns;
	public int errorLevel;
  public double gradient;
	public double slope;
	public double intercept;
	private int moduleWidth;
	public double scale;
	public double originX;
  public DecodeSink decoder;

	public Pdf417RowIndicator(EdgeTracker edge, int rows, int dataColumns, 
	                          int errorLevel, 
													  double slopeIntensity, double interceptIntensity,
														int moduleWidth, 
														double scale, double originX,
                            DecodeSink decoder) {
		this.edge = edge;
		this.direction = edge.direction;
		this.rows = rows;
		this.dataColumns = dataColumns;
		this.errorLevel = errorLevel;
		this.slope = slopeIntensity;
		this.intercept = interceptIntensity;
		this.moduleWidth = moduleWidth;
		this.scale = scale;
		this.originX = originX;
    this.decoder = decoder;
	}

	/**
	 * Carries only the line parameters; fields such as rows, direction and moduleWidth stay at zero.
	 */
	public Pdf417RowIndicator(double slopeIntensity, double interceptIntensity, 
													  double scale, double originX) {
		slope = slopeIntensity;
		this.intercept = interceptIntensity;
		this.scale = scale;
		this.originX = originX;
	}

	public final boolean matchRow(Pdf417RowIndicator rowIndicator) { 
    // returns true if two row indicators passed are of the same Pdf417 row   
    // in the Pdf417 symbol - they must be of the same rotation etc.
		if (direction != rowIndicator.direction) {
      return false;
    }
    if (rows != rowIndicator.rows) {
      return false;
    }

		// Equal counts must still be confirmed by geometry. In this mode computeColumnCount
		// returns 0 on success and -1 on failure.
		if (dataColumns == rowIndicator.dataColumns) {
			if (computeColumnCount(rowIndicator) != 0) {
        return false;
      }
    }
		else {
			int oldDataCol = dataColumns;
			int rowIndicatorDataCol = rowIndicator.dataColumns;
			// Setting both counts to -1 switches computeColumnCount into estimation mode, where it
			// derives the count from the distance. On success both indicators take the estimate;
			// on failure the old values are restored.
			dataColumns = -1;
			rowIndicator.dataColumns = -1;
			int cols; 
			if ((cols = computeColumnCount(rowIndicator)) != -1) {
				dataColumns = cols;
				rowIndicator.dataColumns = cols;
        return true;
			}
			else {
				dataColumns = oldDataCol;
				rowIndicator.dataColumns = rowIndicatorDataCol;
        return false;
			}
		}

    return true;
	}

	private int computeColumnCount(Pdf417RowIndicator rowIndicator) {
		double y1;
		// rows / 2 is integer division done before widening to double, so 7 rows gives 3.0, not
		// 3.5.
		double x1 = ((double)(rows / 2) - originX) / scale;
		y1 = slope * x1 + intercept;

		double x2 = ((double)(rows / 2) - rowIndicator.originX) / rowIndicator.scale;
		double y2 = rowIndicator.slope * x2 + rowIndicator.intercept;

		double distance = new PointDouble(x1, y1).distanceTo(new PointDouble(x2, y2));
		// 1/sqrt(slope²+1) is the cosine of the line's angle, which scales moduleWidth into a
		// length per column.
		double lengthFactor = 1.d / Math.sqrt(slope * slope + 1.d);
		double lengthPerColumn = moduleWidth * lengthFactor;
		double lengthPerColumnAbs = Math.abs(lengthPerColumn);
														
		int columnCount = 0;

		if (dataColumns == -1) {
			// Example: a distance of 100 with lengthPerColumn 10 gives (int)(9.5) = 9 columns.
			// Estimates below 1 or above 30 are rejected.
			columnCount = (int)(distance / lengthPerColumn - 0.5);
			if (columnCount < 1) {
        return -1;
      }	
			if (columnCount > 30) {
        return -1;
      }
		}
		else {
			// With a known count, the distance must lie within 3/4 to 4/3 of (dataColumns+1)
			// column lengths. For example, 5 columns of length 10 accept distances from 45 to 80.
			double expectedLength = (dataColumns + 1) * lengthPerColumnAbs;
			if (distance < expectedLength * 3.d / 4.d || distance > expectedLength * 4.d / 3.d) {
        return -1;
      }
		}
			// now consider relative y positions

		if (direction == 90 && y2 < y1) {
        return -1;
    }
		if (direction == 270 && y1 < y2) {
        return -1;
    }
		if (direction == 180 && y2 < y1) {
        return -1;
    }
		if (direction == 360 && y1 < y2) {
        return -1;
    }

		return columnCount;
	}

	public final boolean overlaps(Pdf417RowIndicator rowIndicator) {
		// returns true if two row indicators passed are an two we can use - they overlap close to the centers of 
		// their structures and  consistent with slope and columnCount
		if (direction != rowIndicator.direction) {
      return false;
    }
		if (rows != rowIndicator.rows) {
      return false;
    }
		if (dataColumns != rowIndicator.dataColumns) {
      return false;
    }
		if (errorLevel != rowIndicator.errorLevel) {
      return false;
    }
		if (edge.bound != rowIndicator.edge.bound) {
      return false;
    }

		// This module width must be from three quarters to four thirds of the other's.
		int moduleWidthAbs = Math.abs(moduleWidth);
		// The bounds use integer arithmetic and truncate; for example, the other's width 10 gives
		// limits of 7 and 13.
		if (moduleWidthAbs < Math.abs(rowIndicator.moduleWidth * 3/4)) {
      return false;
    }
		if (moduleWidthAbs > Math.abs(rowIndicator.moduleWidth * 4/3)) {
      return false;
    }

		double y1;
		double x1 = ((double)(rows / 2) - originX) / scale;
		y1 = slope * x1 + intercept;

		double x2 = ((double)(rows / 2) - rowIndicator.originX) / rowIndicator.scale;
		double y2 = rowIndicator.slope * x2 + rowIndicator.intercept;

		// moduleWidth / 2 truncates, so a width of 5 requires both coordinate differences to be
		// under 2.
		if (Math.abs(x1 - x2) < Math.abs((double)(moduleWidth / 2))
        && Math.abs(y1 -y2) < Math.abs((double)(moduleWidth / 2))) {
			return true;
    }
    else {
			return false;
    }
	}

	public final String toString() {
		return "PDF417 row indicator info: rows = " + rows + "  data columns = "
		+dataColumns + "  error correction level = "+errorLevel;
	}

	public final void drawLine(Segment line, int offsetX, int offsetY) {
		double yStart;
		// The ends are taken at 0.5 and rows+0.5, half a row beyond the first and last rows, so
		// the line spans every row.
		double xStart = (0.5 - originX) / scale;
		yStart = slope * xStart + intercept;

		double xEnd = ((double)rows + 0.5 - originX) / scale;
		double yEnd = slope * xEnd + intercept;
		double line_x1;
		double line_y1;
		double line_x2;
		double line_y2;
		if (direction == 90 || direction == 270) {
			line_x1 = xStart;
			line_y1 = yStart;
			line_x2 = xEnd;
			line_y2 = yEnd;
		}
		else {
			line_x1 = yStart;
			line_y1 = xStart;
			line_x2 = yEnd;
			line_y2 = xEnd;
		}
		// Y is set from line_x and X from line_y. So the fitted x runs along the Y axis for
		// directions 90 and 270, and along X for the other directions. The offsets then shift the
		// segment into place.
		line.setStartY(line_x1 + offsetY);
		line.setStartX(line_y1 + offsetX);
		line.setEndY(line_x2 + offsetY);
		line.setEndX(line_y2 + offsetX);
	}

}
