package obladex.gcode;

import java.util.ArrayList;

import obladex.gcode.Machcode.SegmentType;
import obladex.planner.VecMath;

/**
 * Cutter radius compensation in the XY plane: move ends are offset by r to the left of the
 * direction of travel (right for r < 0), and a corner goes where the offset paths on both sides of
 * it cross. The first move runs from the uncompensated start onto the offset path.
 */
public class RadiusCompensator {
	/**
	 * Offsets the moves of the chain in place. miterLimit (0 = none): a corner whose crossing lies
	 * farther than |r| + miterLimit from the programmed corner is cut off by an inserted straight move.
	 */
	public static void process(Machcode head, double r, double miterLimit) {
		if (r == 0)
			return;
		// the moves with XY travel and their programmed starts
		ArrayList<Machcode> moves = new ArrayList<>();
		ArrayList<double[]> starts = new ArrayList<>();
		double[] pos = null;
		for (Machcode m = head; m != null; m = m.m_Next) {
			if (m.m_Type == SegmentType.START)
				pos = m.getPosition().clone();
			else if (isMove(m)) {
				if (pos != null && Math.hypot(m.m_Position[0] - pos[0], m.m_Position[1] - pos[1]) > 1e-9) {
					moves.add(m);
					starts.add(pos);
				}
				pos = m.m_Position.clone();
			}
		}
		double sx = 0, sy = 0;
		int next = 0;
		for (Machcode m = head; m != null; m = m.m_Next) {
			if (!isMove(m))
				continue;
			if (next >= moves.size() || moves.get(next) != m) {
				// no XY travel (a plunge): keeps the offset of the move before it
				m.m_Position[0] += sx;
				m.m_Position[1] += sy;
				continue;
			}
			double[] corner = { m.m_Position[0], m.m_Position[1] };
			double[] dIn = tangent(m, corner, starts.get(next));
			double[] end = { corner[0] - r * dIn[1], corner[1] + r * dIn[0] };
			Machcode bevel = null;
			if (++next < moves.size()) {
				Machcode o = moves.get(next);
				double[] dOut = tangent(o, starts.get(next), starts.get(next));
				double[] pOut = { corner[0] - r * dOut[1], corner[1] + r * dOut[0] }, x = new double[2];
				if (VecMath.lineLineIntersection(x, end, dIn, pOut, dOut)) {
					if (miterLimit > 0 && Math.hypot(x[0] - corner[0], x[1] - corner[1]) > Math.abs(r) + miterLimit) {
						double[] b = m.m_Position.clone();
						b[0] = pOut[0];
						b[1] = pOut[1];
						bevel = new Machcode.LinearMove(SegmentType.MOVE_LINEAR, b, m.m_Velocity, m.m_FilePos);
					} else
						end = x;
				}
			}
			m.m_Position[0] = end[0];
			m.m_Position[1] = end[1];
			sx = end[0] - corner[0];
			sy = end[1] - corner[1];
			if (bevel != null) {
				bevel.m_Next = m.m_Next;
				m.m_Next = bevel;
				m = bevel;
				sx = bevel.m_Position[0] - corner[0];
				sy = bevel.m_Position[1] - corner[1];
			}
		}
	}

	private static boolean isMove(Machcode m) {
		return m.m_Type == SegmentType.MOVE_LINEAR || m.m_Type == SegmentType.MOVE_PROBE || m.m_Type == SegmentType.MOVE_ARC_CW
				|| m.m_Type == SegmentType.MOVE_ARC_CCW;
	}

	/** Unit XY direction of travel of m (programmed from start) at the point at. */
	private static double[] tangent(Machcode m, double[] at, double[] start) {
		double dx, dy;
		if (m instanceof Machcode.ArcMove) {
			double[] c = ((Machcode.ArcMove) m).getCenter();
			double s = m.m_Type == SegmentType.MOVE_ARC_CCW ? 1 : -1;
			dx = -s * (at[1] - c[1]);
			dy = s * (at[0] - c[0]);
		} else {
			dx = m.m_Position[0] - start[0];
			dy = m.m_Position[1] - start[1];
		}
		double l = Math.hypot(dx, dy);
		return new double[] { dx / l, dy / l };
	}
}
