package brivatro.simulator.probe;

import com.obladex.opengl.GL;
import com.obladex.opengl.GLShape;

/**
 * Simulates probing the sides of a fixed stock block. When the axis is 2, a gage block rotated by
 * GAGE_BLOCK_ROTATION about Z sits above the stock and is probed instead.
 */
public class EdgeProbingSimulator implements brivatro.simulator.ProbeSimulator {

	private static final double GAGE_BLOCK_XSIZE = 30, GAGE_BLOCK_YSIZE = 30, GAGE_BLOCK_ZSIZE = 10;
	private static final double GAGE_BLOCK_ROTATION = 5; // degrees about the Z axis

	private static final double STOCK_X = 80, STOCK_Y = 60, STOCK_Z = 20;
	private static final double STOCK_XSIZE = 60, STOCK_YSIZE = 40, STOCK_ZSIZE = 20;

	private double m_COS, m_SIN;
	private double m_StartPos[];
	private int m_Axis;

	/**
	 * Axis 0 moves the start along X and axis 1 along Y; any other axis leaves both at zero. The
	 * sign of direction picks the side of the stock. The third argument is never read.
	 */
	public EdgeProbingSimulator(int axis, int direction, double unused) {
		int x = 0;
		int y = 0;
		m_Axis = axis;
		switch (m_Axis) {
		case 0: // X
			x = direction;
			break;
		case 1: // Y
			y = direction;
			break;
		default:
			break;
		}

		// The cosine and sine are computed once here, so each contact test can hand them straight
		// to rectCircInterset.
		m_COS = Math.cos(Math.toRadians(GAGE_BLOCK_ROTATION)); // 0.996194698
		m_SIN = Math.sin(Math.toRadians(GAGE_BLOCK_ROTATION)); // 0.08715574275

		// start beside the stock on the probed axis, above the gage block when probing Z
		m_StartPos = new double[] {
				STOCK_X - (STOCK_XSIZE + 6) * x,
				STOCK_Y - (STOCK_YSIZE + 6) * y,
				STOCK_Z + (m_Axis == 2 ? 50 : 0)
		};
	}

	@Override
	public boolean getProbeState(double[] pos) {
		// On Z, only the rotated gage block footprint counts, and contact fires below Z 60.
		if (m_Axis == 2) {
			if (!brivatro.simulator.ProbeSimulator.rectCircInterset(STOCK_X, STOCK_Y, GAGE_BLOCK_XSIZE, GAGE_BLOCK_YSIZE, m_COS, m_SIN, pos[0], pos[1], PROBE_RADIUS))
				return false;
			double gageTopZ = 60;
			return pos[2] < gageTopZ;
		}
		// Here the cos/sin pair is 1, 0, meaning the stock is unrotated. The probe center is
		// shifted by the ball's offset, +1 in X and +0.5 in Y as renderAll draws it, before the
		// radius-3 test.
		if (!brivatro.simulator.ProbeSimulator.rectCircInterset(STOCK_X, STOCK_Y, STOCK_XSIZE, STOCK_YSIZE, 1, 0, pos[0] + PROBE_XOFFSET, pos[1] + PROBE_YOFFSET, PROBE_RADIUS))
			return false;
		return pos[2] < STOCK_Z + STOCK_ZSIZE;
	}

	@Override
	public void renderAll(GL gl, double[] pos) {

		// This makes the glColor3f calls below set the material color.
		gl.glEnable(2903); // GL_COLOR_MATERIAL

		if (m_Axis == 2) {
			gl.glPushMatrix();
			gl.glColor3f(0.58f, 0.55f, 0.66f);
			gl.glTranslatef((float) STOCK_X, (float) STOCK_Y, 50f);
			gl.glRotatef((float) GAGE_BLOCK_ROTATION, 0, 0, 1);
			GLShape.createCuboid((float) GAGE_BLOCK_XSIZE, (float) GAGE_BLOCK_YSIZE, (float) GAGE_BLOCK_ZSIZE).render(gl);
			gl.glPopMatrix();
		}

		gl.glEnable(2903); // GL_COLOR_MATERIAL

		gl.glPushMatrix();
		gl.glColor3f(0.5f, 0.5f, 0.5f);
		gl.glTranslatef((float) STOCK_X, (float) STOCK_Y, (float) STOCK_Z);
		GLShape.createCuboid((float) STOCK_XSIZE, (float) STOCK_YSIZE, (float) STOCK_ZSIZE).render(gl);
		gl.glPopMatrix();

		brivatro.simulator.ProbeSimulator.renderProbe(gl, PROBE_RADIUS, pos, PROBE_XOFFSET, PROBE_YOFFSET, false);

	}

	@Override
	public double[] getStartPos() {
		return m_StartPos;
	}

}
