package obladex;

import com.obladex.plugin.ConnectionState;

import brivatro.BrivaTroComm;
import brivatro.BrivaTroMotorController;
import obladex.gcode.FilePos;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.planner.MovePipeline;
import obladex.planner.QuinticToolPathPlanner;

/**
 * Runs interpreted programs on the motor controller (the HID board, or its simulator): lines and
 * arcs through the planner, G31 until the probe touches.
 */
public class MachController {
	public final BrivaTroMotorController m_MotorController;
	public final MachState m_MachState;
	private volatile boolean m_Running, m_Stop, m_Probing;
	private volatile double[] m_ProbedPosition;
	private volatile FilePos m_RunningPos;

	public MachController(MachState state) {
		m_MachState = state;
		m_MotorController = new BrivaTroMotorController(6, new BrivaTroComm(), state, new PluginMethods() {}, Main.m_ToadCommLogger);
	}

	public MachState getMachState() {
		return m_MachState;
	}

	public ConnectionState getConnectionState() {
		return m_MotorController.getConnectionState();
	}

	/** Motor steps to axis positions (through each axis's motor and scaler). */
	private double[] toAxis(int[] steps) {
		double[] pos = m_MachState.getAxisPos();
		for (int a = 0; a < MachState.AXES; a++) {
			int m = m_MachState.getParamInt(MachState.AXIS_MOTOR, a);
			if (m >= 0 && m < steps.length)
				pos[a] = steps[m] / m_MachState.getParamDouble(MachState.AXIS_SCALER, a);
		}
		return pos;
	}

	public void syncMachStateWithMotorPositions() {
		m_MachState.setAxisPos(toAxis(m_MotorController.getMotorPosition()));
	}

	/** Ends the running program: the moves queued are dropped and run() throws. */
	public void stopCycle() {
		if (m_Running) {
			m_Stop = true;
			m_MotorController.abortAll();
		}
	}

	/** Machine position of the last G31 touch of the last program, null if none. */
	public double[] getProbedPosition() {
		return m_ProbedPosition;
	}

	/** Where the block whose moves go to the controller now stands, null until the program's first move. */
	public FilePos getRunningPos() {
		return m_RunningPos;
	}

	/** Runs the blocks from code's START on; returns when the moves are done, throws when stopped or failed. */
	public void run(Machcode code) throws Exception {
		m_Stop = false;
		m_Running = true;
		m_ProbedPosition = null;
		m_RunningPos = null;
		MachState ms = m_MachState;
		MovePipeline pipeline = new MovePipeline() {
			@Override
			public void queueMove(Object tag, double[] pos) throws InterruptedException {
				if (m_Stop)
					throw new InterruptedException("Cycle stopped");
				if (m_Probing && m_MotorController.getProbeTriggered())
					return; // touched: the rest of the G31 move is dropped
				m_RunningPos = ((Machcode) tag).m_FilePos;
				int[] steps = new int[pos.length];
				for (int i = 0; i < pos.length; i++)
					steps[i] = (int) Math.round(pos[i]);
				try {
					m_MotorController.queueMove(steps);
				} catch (InterruptedException e) {
					throw e;
				} catch (Exception e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}

			@Override
			public void flush() throws InterruptedException {
				m_MotorController.flush();
			}
		};
		QuinticToolPathPlanner planner = new QuinticToolPathPlanner("main", MachState.AXES, pipeline, null);
		planner.setParameters(ms.getParamDouble(15172), ms.getParamDouble(15150), ms.getParamDouble(15149), ms.getParamDouble(15148), ms.getParamDouble(15169));
		double[] scalers = new double[MachState.AXES];
		for (int a = 0; a < MachState.AXES; a++)
			scalers[a] = ms.getParamDouble(MachState.AXIS_SCALER, a);
		planner.setScalers(scalers);
		m_MotorController.startRunning();
		try {
			for (Machcode b = code; b != null && b.m_Type != Machcode.SegmentType.STOP; b = b.m_Next) {
				switch (b.m_Type) {
				case START:
					planner.startPlanner(true, b.getPosition());
					break;
				case SET_PARAMETER:
					ms.setParam(((Machcode.SetParameter) b).m_Parameter, ((Machcode.SetParameter) b).m_Value);
					break;
				case MOVE_LINEAR:
				case MOVE_ARC_CW:
				case MOVE_ARC_CCW:
					planner.queueSegment(b.getVelocity(), b);
					break;
				case MOVE_PROBE:
					probe(planner, b);
					break;
				default:
					break;
				}
			}
			planner.flush();
			if (m_Stop)
				throw new InterruptedException("Cycle stopped");
		} catch (InterruptedException e) {
			if (m_Stop)
				m_MotorController.flush(); // the controller still runs the few moves it holds
			throw e;
		} finally {
			m_MotorController.armProbe(false);
			m_MotorController.stopRunning();
			m_Probing = false;
			m_Running = false;
		}
	}

	/** G31: moves with the probe armed until it touches; keeps the touch (machine) and 2000+axis (work coordinates). */
	private void probe(QuinticToolPathPlanner planner, Machcode b) throws Exception {
		planner.flush();
		m_MotorController.armProbe(true);
		m_Probing = true;
		planner.queueSegment(b.getVelocity(), b);
		planner.flush();
		m_Probing = false;
		boolean touched = m_MotorController.getProbeTriggered();
		m_MotorController.armProbe(false);
		if (!touched)
			throw new Exception(b.m_FilePos + ": G31 ended without a probe touch");
		double[] p = toAxis(m_MotorController.getProbePosition());
		m_ProbedPosition = p;
		double[] local = m_MachState.axisToLocal(p);
		for (int a = 0; a < MachState.AXES; a++)
			m_MachState.setParam(2000 + a, local[a]);
		while (m_MotorController.getProbeTriggered())
			Thread.sleep(10);
		syncMachStateWithMotorPositions();
		planner.startPlanner(true, m_MachState.getAxisPos());
	}
}
