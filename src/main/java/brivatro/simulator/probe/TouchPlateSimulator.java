/*
 * Models a rectangular touch plate lying on a block of stock, probed by a centered cylindrical
 * tool. Both constructors fill the same fields: plate center, half sizes, rotation as cos/sin,
 * tool radius, and a start position above one plate corner. getProbeState feeds these to
 * rectCircInterset plus a Z test against the plate top, and renderAll draws plate, stock and tool
 * from them.
 */
package brivatro.simulator.probe;

import obladex.gcode.MachState;
import com.obladex.opengl.GL;
import com.obladex.opengl.GLShape;

import obladex.TouchPlateProbing;

public class TouchPlateSimulator implements brivatro.simulator.ProbeSimulator {

	protected static final double TOUCH_PLATE_XSIZE = 45, TOUCH_PLATE_YSIZE = 35, TOUCH_PLATE_ZSIZE = 3;
	protected static final double TOUCH_PLATE_EDGE_OFFSET = 5, TOUCH_PLATE_THICNESS_OFFSET = 4;

	protected static final double STOCK_X = 80, STOCK_Y = 60, STOCK_Z = 20;
	protected static final double STOCK_XSIZE = 60, STOCK_YSIZE = 40, STOCK_ZSIZE = 20;
	protected static final double STOCK_ROTATION = 2;

	protected double m_PositionX, m_PositionY, m_PositionZ, m_Rotation, m_XSize, m_YSize, m_ZSize;
	protected double m_COS, m_SIN;
	protected double m_Radius;

	protected double m_StartPos[];

	/**
	 * rotation in degrees
	 */
	public TouchPlateSimulator(double x, double y, double rotation, double xsize, double ysize) {

		m_Rotation = rotation;
		m_COS = Math.cos(Math.toRadians(rotation)); // cos
		m_SIN = Math.sin(Math.toRadians(rotation)); // sin
		m_PositionX = x;
		m_PositionY = y;
		// With the constants this is 20 + 20 - 1.5 + 0.75 = 39.25, and with half height 1.5 the
		// plate top is 40.75.
		m_PositionZ = STOCK_Z + STOCK_ZSIZE - TOUCH_PLATE_ZSIZE / 2 + TOUCH_PLATE_ZSIZE / 4;
		m_XSize = xsize;
		m_YSize = ysize;
		m_ZSize = TOUCH_PLATE_ZSIZE / 2;
		m_Radius = 3;

		// The inset corner vector (-xsize + r, -ysize + r) is rotated and added to the center:
		// center (40, 30), sizes 80 and 60, rotation 0 and r 3 give (-37, -27), 4 above the plate
		// top.
		m_StartPos = new double[] {
				m_PositionX + m_COS * (-xsize + m_Radius) - m_SIN * (-ysize + m_Radius),
				m_PositionY + m_SIN * (-xsize + m_Radius) + m_COS * (-ysize + m_Radius),
				m_PositionZ + m_ZSize + TOUCH_PLATE_THICNESS_OFFSET
		};
	}

	public TouchPlateSimulator(TouchPlateProbing.Corner corner, MachState state, double rotation) {

		double sx; // right < 0, left > 0
		double sy; // top < 0, bottom > 0
		// The plate center is STOCK minus sx or sy times an offset, so BOTTOM_LEFT (1, 1) moves it
		// toward lower X and Y.
		switch (corner) {
		case BOTTOM_LEFT: sx = 1; sy = 1; break;
		case BOTTOM_RIGHT: sx = -1; sy = 1; break;
		case TOP_LEFT: sx = 1; sy = -1; break;
		case TOP_RIGHT: sx = -1; sy = -1; break;
		default: throw new IllegalArgumentException("BUG");
		}



		m_Rotation = rotation; // degrees
		m_COS = Math.cos(Math.toRadians(m_Rotation));
		m_SIN = Math.sin(Math.toRadians(m_Rotation));

	/**
	 * probe
	 */
		final double PLATE_EDGE_WIDTH = state.getParamDouble(15207);
		// The vector (PLATE_EDGE_WIDTH, PLATE_EDGE_WIDTH) is rotated by the plate rotation. At
		// rotation 0 it stays (d, d).
		final double PROBE_XY_OFFSET_X = m_COS * PLATE_EDGE_WIDTH - m_SIN * PLATE_EDGE_WIDTH;
		final double PROBE_XY_OFFSET_Y = m_SIN * PLATE_EDGE_WIDTH + m_COS * PLATE_EDGE_WIDTH;

	/**
	 * the touch plate
	 */
		final double PLATE_THICNESS = state.getParamDouble(15208);
		final double PLATE_ZHEIGHT = PLATE_THICNESS / 2;
		final double PLATE_XYEDGE_OFFSET = TOUCH_PLATE_EDGE_OFFSET;


		/** Position of the plate */
		m_PositionX = STOCK_X - sx * (15 + PROBE_XY_OFFSET_X);
		m_PositionY = STOCK_Y - sy * (PLATE_XYEDGE_OFFSET + PROBE_XY_OFFSET_Y);
		m_PositionZ = STOCK_Z + STOCK_ZSIZE - PLATE_THICNESS / 2 + PLATE_THICNESS / 4;

		/** Plate dimensions */
		m_XSize = TOUCH_PLATE_XSIZE;
		m_YSize = TOUCH_PLATE_YSIZE;
		m_ZSize = PLATE_ZHEIGHT;

		// The tool radius is half of this parameter, read once here like the others.
		m_Radius = state.getParamDouble(15211) / 2;

		/** Origin point relative to the plate center */
		final double XR = -sx * (m_XSize - m_Radius - PROBE_XY_OFFSET_X);
		// For BOTTOM_LEFT, rotation 0, radius 2 and edge width 1, XR = -(45 - 2 - 1) = -42, so the
		// start lies 42 left of the plate center.
		final double YR = -sy * (m_YSize - m_Radius - PROBE_XY_OFFSET_Y);

		/** Absolute position for probe center */
		m_StartPos = new double[] {
				m_PositionX + XR * m_COS - YR * m_SIN,
				m_PositionY + XR * m_SIN + YR * m_COS,
				m_PositionZ + m_ZSize + TOUCH_PLATE_THICNESS_OFFSET
		};
	}

	/** The plate is touched by the tool's center, so the probe's orientation does not matter. */
	public void setProbeOrienation(boolean isRotated180) {
	}

	/** Only the radius counts: the tool is centered. */
	public void setProbeSizeAndOffset(double radius, double xOffset, double yOffset) {
		// m_StartPos keeps the radius given at construction; only the contact test sees this one.
		m_Radius = radius;
	}

	// Helper for sqr
	private static double sqr(double d) {
		return d * d;
	}

	// Tests whether a circle touches a rotated rectangle given by its center and half sizes
	public static boolean rectCircInterset(
			// rect center and half sizes
			double xc, double yc, double xs, double ys,
			// rotation as cos, sin
			double c, double s,
			// circle center radius
			double xo, double yo, double r) {

		// Moving the circle to the origin, rotating into the rectangle frame and taking absolute
		// values folds every case against the one corner (xs, ys).
		xc -= xo;
		yc -= yo;

		final double xk = Math.abs(c * xc + s * yc);
		final double yk = Math.abs(-s * xc + c * yc);

		// Beyond half size plus radius on either axis there is no touch; inside either side band
		// the circle overlaps an edge.
		if (xk > xs + r) return false;
		if (yk > ys + r) return false;
		if (xk < xs) return true;
		if (yk < ys) return true;
		// Only the corner region is left: xs 5, ys 1, r 1 and (xk, yk) = (5.6, 1.6) give 0.36 +
		// 0.36 = 0.72 <= 1, a touch.
		if (sqr(xk - xs) + sqr(yk - ys) <= sqr(r)) return true;

		return false;
	}

	@Override
	public boolean getProbeState(double[] pos) {
		if (!rectCircInterset(
				m_PositionX,
				m_PositionY,
				m_XSize,
				m_YSize,
				m_COS, m_SIN,
				pos[0], pos[1], m_Radius
				)) return false;
		final double plateTopZ = m_PositionZ + m_ZSize;
		// The tip touches at or below the plate top, the bound included.
		return pos[2] <= plateTopZ;
	}

	private void renderTool(GL gl, double[] camPosition, double radius) {
		gl.glPushMatrix();
		gl.glTranslatef((float) camPosition[0], (float) camPosition[1], (float) camPosition[2]);
		gl.glColor3f(210 / 255f, 159 / 255f, 9 / 255f);
		GLShape.createCylinder((float) radius, (float) radius, 100, 32, 1).render(gl);
		GLShape.createDisk((float) radius, -1f, 32).render(gl);
		gl.glTranslatef(0, 0, 100);
		GLShape.createDisk((float) radius, 32).render(gl);
		gl.glPopMatrix();
	}

	@Override
	public void renderAll(GL gl, double[] camPosition) {
		gl.glEnable(2903); // GL_COLOR_MATERIAL
		gl.glPushMatrix();
		gl.glColor3f(0.6f, 0.8f, 0.9f);
		gl.glTranslatef((float) m_PositionX, (float) m_PositionY, (float) m_PositionZ);
		gl.glRotatef((float) m_Rotation, 0, 0, 1);
		GLShape.createCuboid((float) m_XSize, (float) m_YSize, (float) m_ZSize).render(gl);
		gl.glPopMatrix();
		gl.glEnable(2903); // GL_COLOR_MATERIAL
		gl.glPushMatrix();
		gl.glColor3f(0.5f, 0.5f, 0.5f);
		gl.glTranslatef((float) STOCK_X, (float) STOCK_Y, (float) STOCK_Z);
		// The stock is drawn with the plate's rotation, not STOCK_ROTATION.
		gl.glRotatef((float) m_Rotation, 0, 0, 1);
		GLShape.createCuboid((float) STOCK_XSIZE, (float) STOCK_YSIZE, (float) STOCK_ZSIZE).render(gl);
		gl.glPopMatrix();
		renderTool(gl, camPosition, m_Radius);
	}


	@Override
	public double[] getStartPos() {
		return m_StartPos;
	}


	/**
	 * Prints a text map of rectCircInterset for a rectangle rotated 20 degrees, sampled every 0.2,
	 * rows from y 8 down, with o marking a touch.
	 */
	public static void mainx(String...args) {
		final double xc = -2, yc = -2, xs = 5, ys = 1, or = 1;
		final double a = Math.toRadians(20), c = Math.cos(a), s = Math.sin(a);
		for (double y = 8; y > -8; y-= 0.2) {
			System.out.printf("%1.1f  ", y);
			for (double x = -12; x < 12; x+= 0.2) {
				if (rectCircInterset(xc, yc, xs, ys, c, s, x, y, or)) System.out.print(" o");
				else System.out.print(" .");
			}
			System.out.println();
		}
	}



}
