/*
 * Draws the g-code view's 3D scene: before the inherited toolpath drawing, it draws the motor
 * controller simulator's probe scene, when one exists, at the machine's current axis position.
 * That position comes from syncing the shared machine state from the motor steps on each frame. A
 * small adapter forwards the kit's GL interface to JOGL's GL2, so the probe simulator renders into
 * this panel's context.
 */
package obladex;

import java.nio.Buffer;

import com.jogamp.opengl.GL2;
import com.obladex.opengl.GL;

import brivatro.simulator.ProbeSimulator;
import ellelio.OpenGlPanel;
import ellelio.ToolpathView;

/** The g-code view's 3D display: the moves being run and, in simulation, the probe simulator's scene. */
public class ToolpathDisplayPanel extends ToolpathView {
	private final MachController m_MachController;

	public ToolpathDisplayPanel(MachController machController) {
		super(machController.getMachState());
		m_MachController = machController;
	}

	public void clearAllToolpaths() {
		updateToolPath(null);
	}

	@Override
	public void renderForDisplay(OpenGlPanel context) {
		ProbeSimulator ps = m_MachController.m_MotorController.m_Simulator.getProbeSimulator();
		if (ps != null) {
			// This writes the axis position into the shared MachState on each frame, so the scene
			// follows the motors, also while a program runs.
			m_MachController.syncMachStateWithMotorPositions();
			ps.renderAll(gl(context.getGL2()), m_MachController.getMachState().getAxisPos());
		}
		super.renderForDisplay(context);
	}

	/** com.obladex.opengl.GL on JOGL's GL2. */
	private static GL gl(GL2 gl) {
		// Each method forwards unchanged to the wrapped GL2, and a new adapter is made on each
		// frame.
		return new GL() {
			public void glEnable(int cap) { gl.glEnable(cap); }
			public void glColor3f(float r, float g, float b) { gl.glColor3f(r, g, b); }
			public void glPushMatrix() { gl.glPushMatrix(); }
			public void glPopMatrix() { gl.glPopMatrix(); }
			public void glTranslatef(float x, float y, float z) { gl.glTranslatef(x, y, z); }
			public void glRotatef(float angle, float x, float y, float z) { gl.glRotatef(angle, x, y, z); }
			public void glEnableClientState(int array) { gl.glEnableClientState(array); }
			public void glDisableClientState(int array) { gl.glDisableClientState(array); }
			public void glVertexPointer(int size, int type, int stride, Buffer pointer) { gl.glVertexPointer(size, type, stride, pointer); }
			public void glNormalPointer(int type, int stride, Buffer pointer) { gl.glNormalPointer(type, stride, pointer); }
			public void glDrawElements(int mode, int count, int type, Buffer indices) { gl.glDrawElements(mode, count, type, indices); }
			public void glDrawArrays(int mode, int first, int count) { gl.glDrawArrays(mode, first, count); }
		};
	}
}
