/**
 * Least-squares line y = slope * x + intercept through the points added. With fewer than two
 * points or no spread in x the slope is 0 and the intercept the mean y (0 when empty).
 */
public final class LinearRegression {
	private int count;
	private double sumX, sumY, sumXX, sumXY;

	public final void addPoint(double x, double y) {
		count++;
		sumX += x;
		sumY += y;
		sumXX += x * x;
		sumXY += x * y;
	}

	public final double getSlope() {
		// d is 0 when all x are equal, e.g. points (2,1) and (2,5), so no slope is fitted.
		double d = count * sumXX - sumX * sumX;
		return count < 2 || d == 0 ? 0 : (count * sumXY - sumX * sumY) / d;
	}

	public final double getIntercept() {
		// The line passes through the mean point; e.g. (0,1) and (2,5) give slope 2 and intercept
		// (6 - 2*2)/2 = 1.
		return count == 0 ? 0 : (sumY - getSlope() * sumX) / count;
	}
}
