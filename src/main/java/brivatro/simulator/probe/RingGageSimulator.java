/*
 * Models a cylindrical ring gage for probing. getProbeState reports contact when the offset probe
 * ball reaches the bore wall or drops below the gage bottom. renderAll draws the ring at the gage
 * center, then the probe. Radius and offset start at the interface defaults and can be replaced
 * through setProbeSizeAndOffset and setProbeOrienation.
 */
package brivatro.simulator.probe;

import com.obladex.opengl.GL;
import com.obladex.opengl.GLShape;

import java.util.LinkedList;

public class RingGageSimulator implements brivatro.simulator.ProbeSimulator {

	public static final double RING_GAGE_X = 40, RING_GAGE_Y = 30, RING_GAGE_SIZE = 20, RING_GAGE_OUT_SIZE = 30;
	public static final double RING_GAGE_BOTTOM = 0;
	public static final double RING_GAGE_TOP = 10;

	public double m_GaugeDiameter, m_GaugeCenterX, m_GaugeCenterY;
	double ox, oy;

	public double m_OffsetX, m_OffsetY;
	public double m_Radius;
	public boolean m_Rotated180;

	private LinkedList<GLShape> m_Shapes = new LinkedList<GLShape>();

	public RingGageSimulator() {
		this(RING_GAGE_X, RING_GAGE_Y, RING_GAGE_SIZE);
	}

	public RingGageSimulator(double xCenter, double yCenter, double gageSize) {
		// Probe as default
		m_Radius = PROBE_RADIUS;
		m_OffsetX = PROBE_XOFFSET;
		m_OffsetY = PROBE_YOFFSET;

		m_GaugeCenterX = xCenter;
		m_GaugeCenterY = yCenter;
		m_GaugeDiameter = gageSize;

		m_Shapes.clear();
		// The drawn bore has a fixed radius of 10 and outer radius 15, so the drawing does not
		// follow gageSize.
		final float RING_HEIGHT = 10f;
		final float INNER_RADIUS = RING_HEIGHT;
		final float OUTER_RADIUS = INNER_RADIUS + 5;
		final int SLICES = 32;
		m_Shapes.add(GLShape.createCylinder(INNER_RADIUS, INNER_RADIUS, RING_HEIGHT, SLICES, 1));
		m_Shapes.add(GLShape.createCylinder(OUTER_RADIUS, OUTER_RADIUS, RING_HEIGHT, SLICES, 1));
		m_Shapes.add(GLShape.createRing(INNER_RADIUS, OUTER_RADIUS, 0, SLICES));
		m_Shapes.add(GLShape.createRing(INNER_RADIUS, OUTER_RADIUS, RING_HEIGHT, SLICES));

	}

	public void setProbeOrienation(boolean isRotated180) {
		this.m_Rotated180 = isRotated180;
	}

	public void setProbeSizeAndOffset(double radius, double xOffset, double yOffset) {
		m_Radius = radius;
		m_OffsetX = xOffset;
		m_OffsetY = yOffset;
	}

	@Override
	public boolean getProbeState(double[] pos) {
		final double X = pos[0];
		final double Y = pos[1];
		// A probe rotated 180 degrees mirrors its ball offset, so the offset is subtracted instead
		// of added.
		final double sign = m_Rotated180 ? -1.0 : 1;
		final double dx = X + m_OffsetX * sign - m_GaugeCenterX;
		final double dy = Y + m_OffsetY * sign - m_GaugeCenterY;
		final double distance = Math.sqrt(dx * dx + dy * dy);
		// Below Z 0 every XY position counts as contact.
		if (pos[2] < RING_GAGE_BOTTOM) {
			return true;
		}
		// Ties on the wall are broken by side: with diameter 20 and radius 3, a ball center 7 away
		// gives exactly 10, which is contact only where dx + dy <= 0.
		return dx + dy > 0 ? distance + m_Radius > m_GaugeDiameter / 2 : distance + m_Radius >= m_GaugeDiameter / 2;
	}

	@Override
	public void renderAll(GL gl, double[] pos) {
		gl.glEnable(2903); // GL_COLOR_MATERIAL

		gl.glPushMatrix();
		gl.glColor3f(0.6f, 0.8f, 0.9f);
		gl.glTranslatef((float)m_GaugeCenterX, (float)m_GaugeCenterY, 0);
		for (GLShape s : m_Shapes) {
			s.render(gl);
		}
		gl.glPopMatrix();

		brivatro.simulator.ProbeSimulator.renderProbe(gl, m_Radius, pos, m_OffsetX, m_OffsetY, m_Rotated180);

	}

	@Override
	public double[] getStartPos() {
		// Built from the class constants, not from the constructor's center, at Z 15 above the
		// ring top.
		return new double[] { RING_GAGE_X + 2, RING_GAGE_Y - 3, 15};
	}

}
