package obladex.gcode;

import java.util.List;

import obladex.gcode.Machcode.SegmentType;

/**
 * Turns the words of each line into Machcode blocks, keeping the modal state (G90/G91, motion
 * mode, feed; G0 runs at the maximum velocity 15150) and the programmed position in work coordinates; blocks get machine coordinates
 * through the state's active work offset.
 */
public class Interpreter {
	private static final String AXES = "XYZABC";
	private MachState m_State;
	private double[] m_Local;
	private boolean m_Incremental;
	private int m_Motion;
	private double m_Feed;

	public static String getAxisLetter(int axis) {
		return AXES.substring(axis, axis + 1);
	}

	/** Starts a program from the state's axis position: returns its START block. */
	public Machcode start(MachState state, FilePos pos) {
		m_State = state;
		m_Local = state.axisToLocal(state.getAxisPos());
		m_Incremental = false;
		m_Motion = -1;
		m_Feed = 0;
		return new Machcode(SegmentType.START, state.getAxisPos(), 0, pos);
	}

	/** Appends the blocks of one line after tail; returns the new tail. */
	public Machcode execute(Machcode tail, List<Character> letters, List<Double> values, FilePos pos) throws Parser.ParseException {
		double[] target = m_Local.clone();
		double[] ij = { Double.NaN, Double.NaN };
		boolean move = false, stop = false;
		Integer tool = null;
		for (int w = 0; w < letters.size(); w++) {
			char l = letters.get(w);
			double v = values.get(w);
			int axis = AXES.indexOf(l);
			if (axis >= 0) {
				target[axis] = m_Incremental ? target[axis] + v : v;
				move = true;
			} else if (l == 'I' || l == 'J')
				ij[l - 'I'] = v;
			else if (l == 'F')
				m_Feed = v;
			else if (l == 'T')
				tool = (int) v;
			else if (l == 'G' && (v == 0 || v == 1 || v == 2 || v == 3 || v == 31))
				m_Motion = (int) v;
			else if (l == 'G' && (v == 90 || v == 91))
				m_Incremental = v == 91;
			else if (l == 'M' && v == 2)
				stop = true;
			else
				throw new Parser.ParseException(pos, "unsupported word " + l + values.get(w));
		}
		if (tool != null)
			tail = tail.m_Next = new Machcode.SetParameter(15147, tool, pos);
		if (move || m_Motion >= 2 && m_Motion <= 3 && !(Double.isNaN(ij[0]) && Double.isNaN(ij[1]))) {
			if (m_Motion < 0)
				throw new Parser.ParseException(pos, "no motion mode (G0, G1, G2, G3, G31) for the move");
			double[] end = m_State.localToAxis(target);
			if (m_Motion == 2 || m_Motion == 3) {
				// I/J are absolute unless 15134 is set; a missing one keeps the start's coordinate
				boolean inc = m_State.getParamBoolean(15134);
				double[] center = m_Local.clone();
				for (int i = 0; i < 2; i++)
					if (!Double.isNaN(ij[i]))
						center[i] = inc ? m_Local[i] + ij[i] : ij[i];
				tail = tail.m_Next = new Machcode.ArcMove(m_Motion == 2 ? SegmentType.MOVE_ARC_CW : SegmentType.MOVE_ARC_CCW, end, m_State.localToAxis(center), m_Feed, pos);
			} else
				tail = tail.m_Next = new Machcode.LinearMove(m_Motion == 31 ? SegmentType.MOVE_PROBE : SegmentType.MOVE_LINEAR, end,
						m_Motion == 0 ? m_State.getParamDouble(15150) : m_Feed, pos);
			m_Local = target;
		}
		if (stop)
			tail = tail.m_Next = new Machcode(SegmentType.STOP, null, 0, pos);
		return tail;
	}
}
