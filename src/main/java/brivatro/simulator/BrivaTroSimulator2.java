package brivatro.simulator;

import static brivatro.BrivaTroMotor.*;

import java.util.ArrayDeque;

import com.obladex.motorcontroller.MotorController.MotorState;
import com.obladex.plugin.ConnectionState;

import brivatro.BrivaTroMotorController;
import obladex.gcode.MachState;

/**
 * The board, simulated: answers each message as the board does, one 10 ms cycle per message. Each
 * motor runs one queued move per cycle. The home switches sit HOME_DISTANCE mm below where the
 * motors power up (home in the negative direction). An armed probe stops all motion at the first
 * step where the probe simulator reports contact at the machine position.
 */
public class BrivaTroSimulator2 implements BrivaTroMotorController.ToadPlusCommInterface {

	/** Contact of a probe with a simulated part, machine position in mm. */
	public interface ProbeSimulatorInterface {
		boolean getProbeState(double[] machPos);
		void setProbeOrienation(boolean rotated180);
		void setProbeSizeAndOffset(double radius, double xOffset, double yOffset);
	}

	static final int MOTORS = 4, NCO_FREQUENCY = 100000;
	static final double HOME_DISTANCE = 10;

	private final MachState m_MachState;
	private final int[] m_Position = new int[MOTORS]; // the board's counters
	private final int[] m_Travel = new int[MOTORS]; // steps since power up, for the home switches
	@SuppressWarnings("unchecked")
	private final ArrayDeque<Integer>[] m_Queue = new ArrayDeque[MOTORS];
	private volatile ProbeSimulator m_ProbeSimulator;
	private boolean m_ProbeTriggered;
	private long m_NextCycle;

	public BrivaTroSimulator2(MachState machState) {
		m_MachState = machState;
		for (int i = 0; i < MOTORS; i++)
			m_Queue[i] = new ArrayDeque<>();
	}

	public void setProbeSimulator(ProbeSimulator probeSimulator) {
		m_ProbeSimulator = probeSimulator;
	}

	public ProbeSimulator getProbeSimulator() {
		return m_ProbeSimulator;
	}

	@Override
	public ConnectionState tryToOpenDevice() {
		return ConnectionState.SIMULATION;
	}

	@Override
	public ConnectionState tryToCloseDevice() {
		return ConnectionState.SHUTDOWN;
	}

	@Override
	public boolean getAccessDenied() {
		return false;
	}

	@Override
	public synchronized byte[] sendMessage(byte[] message) throws InterruptedException {
		long now = System.nanoTime();
		if (m_NextCycle > now)
			Thread.sleep((m_NextCycle - now) / 1000000);
		m_NextCycle = Math.max(now, m_NextCycle) + 10000000;
		byte[] r = new byte[64];
		r[63] = message[63];
		if (message[0] == (byte) 0xfe && message[1] == 1) {
			r[0] = 2; // version 2.0.1
			r[2] = 1;
			r[3] = MOTORS;
			putInt(r, 4, NCO_FREQUENCY);
			r[62] = 8; // no watchdog reset
			return r;
		}
		// axis -> motor and scaler (steps per mm)
		int[] motor = new int[MachState.AXES];
		double[] scaler = new double[MachState.AXES];
		for (int a = 0; a < MachState.AXES; a++) {
			motor[a] = m_MachState.getParamInt(MachState.AXIS_MOTOR, a);
			scaler[a] = m_MachState.getParamDouble(MachState.AXIS_SCALER, a);
		}
		boolean armed = (message[49] & 0x04) != 0;
		m_ProbeTriggered &= armed;
		int[] delta = new int[MOTORS];
		int n = 0;
		for (int i = 0; i < MOTORS; i++) {
			int j = i * 8;
			switch (message[j]) {
			case CMD_MOVE:
				if ((message[j + 1] & FLAG_ENABLE) != 0)
					m_Queue[i].add((int) (short) ((message[j + 2] & 0xff) | message[j + 3] << 8));
				break;
			case CMD_ABORT:
				m_Queue[i].clear();
				break;
			case CMD_REINIT:
				m_Queue[i].clear();
				m_Position[i] = 0;
				break;
			case CMD_SET_POSITION:
				m_Position[i] = getInt(message, j + 2);
				break;
			}
			if (m_ProbeTriggered)
				m_Queue[i].clear();
			Integer d = m_Queue[i].poll();
			delta[i] = d == null ? 0 : d;
			n = Math.max(n, Math.abs(delta[i]));
		}
		// step by step, so that an armed probe stops at the first touch
		int[] start = m_Position.clone();
		boolean contact = contact(motor, scaler);
		for (int k = 1; k <= n && !(armed && contact); k++) {
			for (int i = 0; i < MOTORS; i++) {
				int p = start[i] + delta[i] * k / n;
				m_Travel[i] += p - m_Position[i];
				m_Position[i] = p;
			}
			contact = contact(motor, scaler);
		}
		if (armed && contact && !m_ProbeTriggered) {
			m_ProbeTriggered = true;
			for (int i = 0; i < MOTORS; i++)
				m_Queue[i].clear();
		}
		for (int i = 0; i < MOTORS; i++) {
			int j = i * 8;
			putInt(r, j, m_Position[i]);
			r[j + RESP_FILL] = (byte) m_Queue[i].size();
			double s = 1;
			for (int a = 0; a < MachState.AXES; a++)
				if (motor[a] == i || m_MachState.getParamInt(MachState.AXIS_SLAVE, a) == i)
					s = scaler[a];
			r[j + RESP_HOME] = (byte) (m_Travel[i] <= -HOME_DISTANCE * s ? 1 : 0);
			MotorState state = (message[j + 1] & FLAG_ENABLE) == 0 ? MotorState.DISABLED : m_Queue[i].isEmpty() ? MotorState.IDLE : MotorState.MOVING;
			r[j + RESP_STATE] = (byte) state.ordinal();
		}
		// the raw probe input equals the polarity (15176) on contact
		r[49] = (byte) ((contact == m_MachState.getParamBoolean(15176) ? 1 : 0) | (m_ProbeTriggered ? 2 : 0));
		r[50] = (byte) (message[50] & 1); // the arc transfer input follows output 0 (torch on)
		r[52] = message[52]; // the analog input reads the analog output back
		return r;
	}

	/** Whether the probe simulator touches at the machine position of axes X, Y, Z. */
	private boolean contact(int[] motor, double[] scaler) {
		ProbeSimulator ps = m_ProbeSimulator;
		if (ps == null)
			return false;
		double[] pos = new double[3];
		for (int a = 0; a < 3; a++)
			if (motor[a] >= 0 && motor[a] < MOTORS)
				pos[a] = m_Position[motor[a]] / scaler[a];
		return ps.getProbeState(pos);
	}
}
