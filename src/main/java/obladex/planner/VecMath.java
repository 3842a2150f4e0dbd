package obladex.planner;

/** Small 2D vector helpers. */
public class VecMath {
	/**
	 * Intersection of the lines p1 + t*d1 and p2 + s*d2 (XY), written to out; false (out left
	 * alone) when the lines are parallel.
	 */
	public static boolean lineLineIntersection(double[] out, double[] p1, double[] d1, double[] p2, double[] d2) {
		double den = d1[0] * d2[1] - d1[1] * d2[0];
		if (Math.abs(den) <= 1e-12 * Math.hypot(d1[0], d1[1]) * Math.hypot(d2[0], d2[1]))
			return false;
		double t = ((p2[0] - p1[0]) * d2[1] - (p2[1] - p1[1]) * d2[0]) / den;
		out[0] = p1[0] + t * d1[0];
		out[1] = p1[1] + t * d1[1];
		return true;
	}
}
