package obladex.gcode;

import java.util.Arrays;

/**
 * One block of an interpreted program; a chain starts with a START block holding the start
 * position and runs through m_Next. Positions are machine coordinates, velocities units/min
 * (0 = none given).
 */
public class Machcode {
	public enum SegmentType {
		START, SET_PARAMETER, MOVE_LINEAR, MOVE_ARC_CW, MOVE_ARC_CCW,
		/** G31: a linear move that stops where the probe triggers */
		MOVE_PROBE, COMMENT, STOP
	}

	public SegmentType m_Type;
	public Machcode m_Next;
	public FilePos m_FilePos;
	double[] m_Position;
	double m_Velocity;

	public Machcode(SegmentType type, double[] position, double velocity, FilePos filePos) {
		m_Type = type;
		m_Position = position;
		m_Velocity = velocity;
		m_FilePos = filePos;
	}

	/** The end position (the start position of a START block; null for blocks that do not move). */
	public double[] getPosition() {
		return m_Position;
	}

	public double getVelocity() {
		return m_Velocity;
	}

	@Override
	public String toString() {
		return m_FilePos + " " + m_Type + (m_Position == null ? "" : " " + Arrays.toString(m_Position)) + (m_Velocity == 0 ? "" : " F" + m_Velocity);
	}

	/** A straight move (G0, G1) or a probing move (G31). */
	public static class LinearMove extends Machcode {
		public LinearMove(SegmentType type, double[] position, double velocity, FilePos filePos) {
			super(type, position, velocity, filePos);
		}
	}

	/** An arc about a centre in the XY plane (G2 clockwise, G3 counter-clockwise). */
	public static class ArcMove extends Machcode {
		double[] m_Center;

		public ArcMove(SegmentType type, double[] position, double[] center, double velocity, FilePos filePos) {
			super(type, position, velocity, filePos);
			m_Center = center;
		}

		public double[] getCenter() {
			return m_Center;
		}

		@Override
		public String toString() {
			return super.toString() + " center " + Arrays.toString(m_Center);
		}
	}

	/** Sets a parameter of the machine state when run. */
	public static class SetParameter extends Machcode {
		public int m_Parameter;
		public Object m_Value;

		public SetParameter(int parameter, Object value, FilePos filePos) {
			super(SegmentType.SET_PARAMETER, null, 0, filePos);
			m_Parameter = parameter;
			m_Value = value;
		}

		@Override
		public String toString() {
			return super.toString() + " #" + m_Parameter + "=" + m_Value;
		}
	}

	/** A comment line, kept whole (e.g. "%!SIMU ..." lines for the simulator). */
	public static class Comment extends Machcode {
		public String m_Comment;

		public Comment(String comment, FilePos filePos) {
			super(SegmentType.COMMENT, null, 0, filePos);
			m_Comment = comment;
		}

		@Override
		public String toString() {
			return super.toString() + " " + m_Comment;
		}
	}
}
