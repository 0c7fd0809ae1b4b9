/**
 * Holds a straight line as a gradient and an intercept, together with a vertical flag. toString
 * prints all three fields.
 */
public final class GridLine {
	public boolean vertical;
	public double gradient;
	public double intercept;

	public GridLine(boolean vertical, double gradient, double intercept) {
		this.vertical = vertical;
		this.gradient = gradient;
		this.intercept = intercept;
	}

	public final String toString() {
		return "GridLine : vertical = "+vertical+"   gradient = "+gradient+
		"   intercept = "+intercept;
	}

}
