package brivatro;

import java.util.Arrays;

import com.obladex.motorcontroller.MotorController.MotorState;

import brivatro.simulator.BrivaTroSimulator2;
import obladex.gcode.MachState;

/**
 * One motor of the board: each cycle it writes its 8-byte slot of the message and reads its slot of
 * the response. It follows a goal position (steps) with at most one move per 10 ms cycle; queued
 * positions, jogging, homing and the MPG all move that goal.
 */
public class BrivaTroMotor {
	/** Message slot: byte 0 command, byte 1 flags, bytes 2-3 step delta (2-5 the position for CMD_SET_POSITION), 4-5 velocity. */
	public static final int CMD_MOVE = 1, CMD_ABORT = 2, CMD_REINIT = 3, CMD_SET_POSITION = 4;
	public static final int FLAG_ENABLE = 1, FLAG_JOGGING = 0x30;
	/** Response slot: bytes 0-3 position, byte 4 queue fill, byte 5 bit 0 home input, byte 6 the MotorState ordinal. */
	public static final int RESP_FILL = 4, RESP_HOME = 5, RESP_STATE = 6;
	/** The controller takes no move while a queue holds this many. */
	static final int QUEUE_FULL = 8;
	/** Jogging and homing speed, mm/s. */
	static final double SPEED = 10;

	private final BrivaTroMotorController m_Controller;
	private final MachState m_MachState;
	private final int m_Index;
	private final byte[] m_Message;
	private final int m_MaxVelo, m_MaxTravel;

	// read by other threads too
	private volatile int m_Master = -1, m_Slave = -1, m_JogDir, m_HomeDir, m_MpgSpeed;
	private volatile boolean m_Mpg, m_PositionReset, m_HomeInput;
	private boolean m_Enabled, m_Running, m_Abort;
	/** 0 none, 1 requested, 2 sent; the response to the message that carried it confirms it. */
	private int m_SetState, m_SetValue;
	private double m_Goal; // where the motor is going
	private int m_Sent; // where the moves sent so far take it
	private volatile int m_Position, m_Fill;
	private volatile MotorState m_BoardState = MotorState.OFFLINE;

	public BrivaTroMotor(BrivaTroMotorController controller, BrivaTroSimulator2 simulator, MachState machState, int index, byte[] message, int maxVelo, int maxTravel) {
		m_Controller = controller;
		m_MachState = machState;
		m_Index = index;
		m_Message = message;
		m_MaxVelo = maxVelo;
		m_MaxTravel = maxTravel;
	}

	public static int getInt(byte[] b, int o) {
		return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | b[o + 3] << 24;
	}

	public static void putInt(byte[] b, int o, int v) {
		for (int i = 0; i < 4; i++)
			b[o + i] = (byte) (v >> 8 * i);
	}

	/** Writes this cycle's slot; target is the new goal, Integer.MIN_VALUE for none. */
	public synchronized void handleEverything(int target) {
		int j = m_Index * 8;
		Arrays.fill(m_Message, j, j + 8, (byte) 0);
		if (target != Integer.MIN_VALUE) {
			m_Goal = target;
			m_Enabled = true;
		}
		// steps per cycle at SPEED for the motor's axis
		double speed = SPEED * (m_Master >= 0 ? m_MachState.getParamDouble(MachState.AXIS_SCALER, m_Master) : 1) / 100;
		if (m_HomeDir != 0 && m_SetState == 0) {
			if (m_HomeInput)
				setPosition(0);
			else
				m_Goal += m_HomeDir * speed;
		}
		m_Goal += m_JogDir * speed;
		if (m_Abort) {
			m_Message[j] = CMD_ABORT;
			m_Abort = false;
		} else if (m_SetState == 1) {
			m_Message[j] = CMD_SET_POSITION;
			putInt(m_Message, j + 2, m_SetValue);
			m_Goal = m_Sent = m_SetValue;
			m_SetState = 2;
		} else {
			double f = 100 * m_Controller.getVelocityFactor();
			int max = Math.min(m_MaxTravel, (int) (m_MaxVelo / f));
			if (m_Mpg)
				max = Math.min(max, m_MpgSpeed);
			int delta = Math.max(-max, Math.min(max, (int) Math.round(m_Goal) - m_Sent));
			if (delta != 0) {
				int velocity = (int) (Math.abs(delta) * f);
				m_Message[j] = CMD_MOVE;
				m_Message[j + 2] = (byte) delta;
				m_Message[j + 3] = (byte) (delta >> 8);
				m_Message[j + 4] = (byte) velocity;
				m_Message[j + 5] = (byte) (velocity >> 8);
				m_Sent += delta;
			}
		}
		m_Message[j + 1] = (byte) ((m_Enabled ? FLAG_ENABLE : 0) | (m_JogDir != 0 ? FLAG_JOGGING : 0));
	}

	/** Reads this motor's slot of a response. */
	public synchronized void updateFromData(byte[] ack) {
		int j = m_Index * 8;
		m_Position = getInt(ack, j);
		m_Fill = 0xff & ack[j + RESP_FILL];
		m_HomeInput = (ack[j + RESP_HOME] & 1) != 0;
		m_BoardState = MotorState.values()[ack[j + RESP_STATE]];
		if (m_SetState == 2) {
			m_SetState = 0;
			m_PositionReset = true;
			m_HomeDir = 0;
		}
		// The board went idle elsewhere than sent (abort, probe stop, reinit): it is right.
		if (m_SetState == 0 && m_Fill == 0 && m_BoardState != MotorState.MOVING && m_Position != m_Sent)
			m_Goal = m_Sent = m_Position;
		if (m_Mpg && m_Fill == 0 && m_Sent == m_Goal)
			m_Mpg = false;
	}

	public synchronized void assignAxis(int axis, int motor, int slave) {
		m_Master = axis;
		m_Slave = slave;
	}

	/** The axis this motor follows, -1 for none. */
	public int getMaster() {
		return m_Master;
	}

	/** The motor that mirrors this one, -1 for none. */
	public int getSlave() {
		return m_Slave;
	}

	public boolean isMachMotor() {
		return m_Master >= 0;
	}

	public int getPosition() {
		return m_Position;
	}

	public int queueSize() {
		return m_Fill;
	}

	public boolean queueFull() {
		return m_Fill >= QUEUE_FULL;
	}

	/** Nothing queued, nothing left to send, and the board has reached what was sent. */
	public synchronized boolean queueEmpty() {
		return m_Fill == 0 && m_Position == m_Sent && m_Sent == Math.round(m_Goal);
	}

	public synchronized boolean isIdle() {
		return queueEmpty() && m_JogDir == 0 && m_HomeDir == 0 && m_SetState == 0;
	}

	public synchronized MotorState getMotorState() {
		return m_HomeDir != 0 ? MotorState.HOMING : m_JogDir != 0 ? MotorState.JOGGING : m_Mpg ? MotorState.MPG : m_BoardState;
	}

	/** Refused while a program runs or the motor homes. */
	public synchronized boolean startJogging(boolean plus) {
		if (m_Running || m_HomeDir != 0)
			return false;
		m_JogDir = plus ? 1 : -1;
		m_Enabled = true;
		return true;
	}

	public synchronized void stopJogging() {
		m_JogDir = 0;
		m_Goal = m_Sent;
	}

	/** Moves in the sign of homeDirection until the home input, then sets the position to 0. */
	public synchronized void startHoming(int homeDirection) {
		m_HomeDir = homeDirection < 0 ? -1 : 1;
		m_PositionReset = false;
		m_Enabled = true;
	}

	public synchronized void stopHoming() {
		m_HomeDir = 0;
		m_Goal = m_Sent;
	}

	public boolean isHoming() {
		return m_HomeDir != 0;
	}

	public boolean getHomeInput() {
		return m_HomeInput;
	}

	/** The home switch is wired active high. */
	public boolean isHomeInputAsserted() {
		return m_HomeInput;
	}

	/** Stops everything and drops the board's queue. */
	public synchronized void abortAll() {
		m_JogDir = m_HomeDir = 0;
		m_Mpg = false;
		m_Goal = m_Sent;
		m_Abort = true;
	}

	/** The board takes the position with the next message; the position then counts as reset. */
	public synchronized void setPosition(int position) {
		m_SetValue = position;
		m_SetState = 1;
	}

	public boolean isPositionReset() {
		return m_PositionReset;
	}

	public void unsetPosition() {
		m_PositionReset = false;
	}

	/** Goes to target (steps) at up to speed steps per cycle. */
	public synchronized void setMpgTarget(int target, int speed) {
		m_Goal = target;
		m_MpgSpeed = speed;
		m_Mpg = m_Enabled = true;
	}

	public void setMpgTargetSpeed(int speed) {
		m_MpgSpeed = speed;
	}

	public boolean isInMpgMode() {
		return m_Mpg;
	}

	public synchronized void startRunning() {
		m_Running = m_Enabled = true;
	}

	public void stopRunning() {
		m_Running = false;
	}

	/** Clears the slot, the enable flag too: the controller sends it at once. */
	public synchronized void disableMotor() {
		m_Enabled = false;
		Arrays.fill(m_Message, m_Index * 8, m_Index * 8 + 8, (byte) 0);
	}
}
