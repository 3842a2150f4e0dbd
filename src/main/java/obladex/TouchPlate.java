/*
 * Runs a touch-plate corner probe as a chain of small G-code scripts, one per step, and then sets
 * the work offset and rotation from the probed points. startTouch saves and zeroes the current
 * work offset, reads probe distances, tool radius and flags from machine parameters, maps the
 * chosen corner onto axis letters, signs and indices, and asks for confirmation. executeNextStep
 * is a state machine on m_NextStep. Each call builds a script and runs it; the completion callback
 * stores the probed point named by m_Capture and then schedules the next call. Steps 5 and 99
 * build no script, so the chain stops there.
 */
package obladex;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.UWKit;

import obladex.gcode.MachState;
import obladex.planner.VecMath;

/**
 * Implementation of touch plate probing.
 */
public class TouchPlate
{
	/**
	 * Skipped steps run this comment-only script instead of nothing, so that the completion
	 * callback still fires and advances the chain.
	 */
	static final String NOP = ";\n";

	enum Corner {
		BOTTOM_LEFT,
		BOTTOM_RIGHT,
		TOP_LEFT,
		TOP_RIGHT
	}

	/** all "constants" and values as detected from machine state for the first execution step (e.g. X0) */
	private int m_NextStep;
	private double[] m_StartPos;
	/**
	 * dX and dY are signed approach distances along the corner-mapped axes. dZ is the depth
	 * lowered before the side probes and the range of the Z probe. dD is the X offset to the
	 * second edge point. R is the tool radius added to the edge offsets.
	 */
	private double dX, dY, dZ, dD, R;
	/**
	 * ix and iy index machine position arrays (0 is X, 1 is Y) for the mapped axes; X and Y are
	 * the letters written into scripts.
	 */
	private int ix, iy;
	private String X, Y, Z;

	private double m_ProbedZ;
	private double[] m_ProbedP0;
	private double[] m_ProbedP1;
	private double[] m_ProbedP2;
	private double m_SavedRotation;
	private double m_SavedOffsetX;
	private double m_SavedOffsetY;
	private double m_SavedOffsetZ;
	private double m_NewRotation;

	private boolean m_ProbeZ = true;
	private boolean m_ProbeRot = true;
	private double m_EdgeH = 5.0;
	private double m_EdgeV = 5.0;

	/**
	 * Says which field receives the probed position of the script now running; null means the
	 * result is ignored.
	 */
	public enum Capture { PZ, P0, P1, P2 };
	private Capture m_Capture;

	public void startTouch(final Main host, Corner corner) {
		m_NextStep = 0;
		if (ConnectionState.SIMULATION==host.m_MachController.getConnectionState()) {
			// in simulation mode, start with a move to a fixed position
			m_NextStep = -1;
		}
		// Offsets and rotation are saved and zeroed before probing. Only the failure step restores
		// them; step 5 overwrites them on success, but for an unprobed Z, which gets its saved offset.
		saveWorkOffset(host.m_MachController.getMachState());
		host.m_MachController.syncMachStateWithMotorPositions();
		m_StartPos = host.m_MachController.m_MachState.getAxisPos();
		MachState state = host.m_MachController.getMachState();
		m_ProbeZ = state.getParamBoolean(15209);
		m_ProbeRot = state.getParamBoolean(15210);
		double dP1 = state.getParamDouble(15213);
		double dP0 = state.getParamDouble(15213);
		dZ = state.getParamDouble(15212);
		dD = state.getParamDouble(15214);
		if (state.getParamBoolean(15206)) {
			R = state.getSelecteToolDiameter() / 2.0;
		} else {
			R = state.getParamDouble(15211);
		}
		Z = "Z";
		// Example: BOTTOM_RIGHT writes letter Y where the scripts say X and uses ix=1. With
		// dX=-dP1, step 1 starts at y0+dP1 and probes in -Y.
		switch (corner) {
		case BOTTOM_LEFT:
			X = "X"; Y = "Y";
			dX = dP0; dY = dP1;
			ix = 0; iy = 1;
			break;
		case BOTTOM_RIGHT:
			X = "Y"; Y = "X";
			dX = -dP1; dY = dP0;
			ix = 1; iy = 0;
			break;
		case TOP_LEFT:
			X = "Y"; Y = "X";
			dX = dP1; dY = -dP0;
			ix = 1; iy = 0;
			break;
		case TOP_RIGHT:
			X = "X"; Y = "Y";
			dX = -dP0; dY = -dP1;
			ix = 0; iy = 1;
			break;
		}
		m_EdgeH = state.getParamDouble(15208);
		m_EdgeV = state.getParamDouble(15207);

		UWKit.showConfirmDialog(
				"Touch Plate Probing",
				"Confirm Touch Plate Probin?<br><br>Pressing 'Yes' will start the probing.",
				"Yes", null, "Cancel",
				(options) -> {
					if (options==DialogCallback.DialogOptions.YES) {
						executeNextStep(host);
						UWKit.showInformationDialog(
								"Touch Plate Probing",
								"Probing in progress.<br><br>Press Cancel to STOP",
								null, null, "Cancel",
								(opt) -> {
									// With 99 set before the stop, the next executeNextStep call
									// is the failure step, which restores the saved offsets.
									m_NextStep = 99;
									host.m_MachController.stopCycle();
								});
					}
				});
	}

	// work offset parameters: base + 0..2 are the X/Y/Z offsets, base + 19 is the rotation
	private void saveWorkOffset(MachState state) {
		int base = state.getWorkOffsetBaseIndex();
		m_SavedRotation = state.getParamDouble(base + 19);
		m_SavedOffsetX  = state.getParamDouble(base + 0);
		m_SavedOffsetY  = state.getParamDouble(base + 1);
		m_SavedOffsetZ  = state.getParamDouble(base + 2);
		state.setParam(base + 19, 0);
		state.setParam(base + 0, 0);
		state.setParam(base + 1, 0);
		state.setParam(base + 2, 0);
	}
	private void restoreWorkOffset(MachState state) {
		int base = state.getWorkOffsetBaseIndex();
		state.setParam(base + 19, m_SavedRotation);
		state.setParam(base + 0,  m_SavedOffsetX);
		state.setParam(base + 1,  m_SavedOffsetY);
		state.setParam(base + 2,  m_SavedOffsetZ);
	}
	private void executeNextStep(final Main host) {
		String script = "";
		MachState state = host.m_MachController.getMachState();
		// Taken before the switch, so steps after 0 use the position refreshed in step 0, which
		// includes any simulation move.
		final double x0 = m_StartPos[ix];
		final double y0 = m_StartPos[iy];
		final double z0 = m_StartPos[2];
		// The value is read, then incremented, so each callback simply calls this again to run the
		// following step.
		switch (m_NextStep++) {
		case -1: // jump here in simulation mode
			script = "G0 X45 Y35 Z11\n";
			break;
		case 0:
			host.m_MachController.syncMachStateWithMotorPositions();
			m_StartPos = host.m_MachController.m_MachState.getAxisPos();
			double currentZ = m_StartPos[2];
			if (m_ProbeZ) {
				// Probes downward up to dZ at feed 60, then returns rapidly to the start height.
				script += "F60 G31 "+Z+(currentZ-dZ)+"\n";
				script += "G0 "+Z+currentZ+"\n";
				m_Capture = Capture.PZ;
			} else {
				script += NOP;
			}
			break;
		case 1:
			// Example: with x0=10 and dX=5, the tool backs off to X5, drops dZ, and probes toward
			// X10 in +X.
			script += "G0 "+X+(x0-dX)+"\n";
			script += "G0 "+Z+(z0-dZ)+"\n";
			script += "G31 "+X+x0+"\n";
			script += "G0 "+X+(x0-dX)+"\n";
			script += "G0 "+Z+z0+"\n";
			script += "G0 "+X+x0+"\n";
			m_Capture = Capture.P0;
			break;
		case 2:
			script += "G0 "+Y+(y0-dY)+"\n";
			script += "G0 "+Z+(z0-dZ)+"\n";
			script += "G31 "+Y+y0+"\n";
			script += "G0 "+Y+(y0-dY)+"\n";
			script += "G0 "+Z+z0+"\n";
			script += "G0 "+Y+y0+"\n";
			m_Capture = Capture.P1;
			break;
		case 3: // G31 Y+dY
			// P2 is taken on the same edge as P1 but dD further along X, so the two points give
			// the edge direction.
			if (m_ProbeRot) {
				script += "G0 "+X+(x0+dD)+"\n";
				script += "G0 "+Y+(y0-dY)+"\n";
				script += "G0 "+Z+(z0-dZ)+"\n";
				script += "G31 "+Y+(y0+dY)+"\n";
				script += "G0 "+Z+z0+"\n";
				script += "G0 "+Y+y0+"\n";
				m_Capture = Capture.P2;
			} else {
				script += NOP;
			}
			break;
		case 4: // be careful with sign, e.g. when probing on -X axis
			script += "G0 "+X+x0+"\n";
			double dx, dy;
			if (m_ProbeRot) {
				dx = m_ProbedP2[ix] - m_ProbedP1[ix];
				dy = m_ProbedP2[iy] - m_ProbedP1[iy];
			} else {
				// Without a rotation probe, the direction is the saved rotation, so atan2 returns
				// that angle normalized to the range -π..π.
				dx = Math.cos(m_SavedRotation);
				dy = Math.sin(m_SavedRotation);
			}
			m_NewRotation = Math.atan2(dy, dx);
			System.out.println("angle is "+Math.toDegrees(m_NewRotation));

			// If P1 and P2 coincide, len becomes infinite and the unit vector becomes NaN.
			double len = 1.0 / Math.sqrt(dx*dx + dy*dy);
			double unitx = dx * len;
			double unity = dy * len;

			double edgeHeight = m_EdgeH;
			double edgeWidth = m_EdgeV;

			double[] nomalVecH = new double[] { -unity, unitx }; // points down, i.e. from P1 to P0
			// Example: edge direction (1,0), m_EdgeH 5 and R 1 give a normal of (0,1), so pointOnH
			// is P1 shifted by 6 along (0,1).
			double[] pointOnH = new double[] {
					m_ProbedP1[ix] + (edgeHeight + R) * nomalVecH[0],
					m_ProbedP1[iy] + (edgeHeight + R) * nomalVecH[1]};
			double[] nomalVecV = new double[] { unitx, unity }; // points right, i.e. P0 to P2
			double[] pointOnV = new double[] {
					m_ProbedP0[ix] + (edgeWidth + R) * nomalVecV[0],
					m_ProbedP0[iy] + (edgeWidth + R) * nomalVecV[1]};

			double[] ip = new double[2]; // intersection point
			// Each point is passed with the direction of the other edge's line, and the crossing
			// is written into ip in the mapped axis order.
			if (VecMath.lineLineIntersection(ip, pointOnH, nomalVecV, pointOnV, nomalVecH)) {
				// ip is in mapped order, so ip[ix] is always the machine X component. For ix=1,
				// ip[1] holds it.
				script += "G0 X"+ip[ix]+" Y"+ip[iy]+'\n';
			} else {
				System.err.println("BUG in touch probe script generation");
			}

			break;
		case 5:
			// The rotation is written first and positions are resynced, so the X/Y offsets below
			// are set under the new rotation.
			state.setParam(state.getWorkOffsetBaseIndex() + 19, m_NewRotation);
			host.m_MachController.syncMachStateWithMotorPositions();
			state.setWorkOffsetFromLocal(0, 0.0);
			state.setWorkOffsetFromLocal(1, 0.0);
			if (m_ProbeZ) {
				// Z is offset by the distance from the start height down to the probed plate
				// surface.
				state.setWorkOffsetFromLocal(2, z0-m_ProbedZ);
			} else {
				state.setParam(state.getWorkOffsetBaseIndex() + 2, m_SavedOffsetZ);
			}
			UWKit.closeDialog();
			UWKit.showInformationDialog(
					"Touch Plate Probing",
					"Probing succesful!<br><br>Offsets set accordingly.",
					"OK", null, null,
					(options) -> {});
			break;
		case 99: // error case, display dialog...
			restoreWorkOffset(host.m_MachController.getMachState());
			UWKit.closeDialog();
			UWKit.showInformationDialog(
					"Touch Plate Probing",
					"Probing failed!<br><br>Offsets not set/affected.",
					"OK", null, null,
					(options) -> {});
			break;
		}

		// An empty script means the step was terminal, and nothing is scheduled after it.
		if (!script.isEmpty()) {
			script += "M2\n";
			System.out.println("script, step "+(m_NextStep-1));
			System.out.println(script);
			// The soft-limit parameter is captured here and written back in the callback, whatever
			// the script did to it.
			final boolean softLimits = state.getParamBoolean(15133);
			Main.m_MainWindow.execute(script, error -> {
				host.m_MachController.getMachState().setParam(15133, softLimits);
				if (error == null) {
					double[] pos = host.m_MachController.getProbedPosition();
					if (pos == null && m_Capture != null) {
						System.err.println("Probing script failed!");
					}
					// A step that expected a probe contact but got no position goes to the failure
					// step.
					if (m_Capture != null) {
						if (pos == null) {
							System.err.println("Probing script failed!");
							m_NextStep = 99; // no touch: error case, display dialog...
						} else {
							switch (m_Capture) {
							case PZ: m_ProbedZ = pos[2]; break;
							case P0: m_ProbedP0 = pos; break;
							case P1: m_ProbedP1 = pos; break;
							case P2: m_ProbedP2 = pos; break;
							}
						}
					}
					// Cleared so that the next script does not store its result into the previous
					// target.
					m_Capture = null;
				} else {
					m_NextStep = 99; // error case, display dialog...
				}
				// The next step is queued on the UI thread, not called from inside the execution
				// callback.
				UWKit.scheduleInEDT(() -> executeNextStep(host));
			});
		}

	}
}
