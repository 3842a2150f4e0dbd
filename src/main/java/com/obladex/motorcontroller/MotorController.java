package com.obladex.motorcontroller;

import com.obladex.plugin.ConnectionState;

/**
 * A motor controller board as the machine control sees it: positions are in motor steps, indexed by
 * motor, or by axis for queued moves.
 */
public interface MotorController {

	/** What a motor is doing; OFFLINE while not connected. */
	enum MotorState { OFFLINE, DISABLED, IDLE, MOVING, JOGGING, HOMING, MPG }

	String getVersion();
	ConnectionState getConnectionState();
	void setConnectionState(ConnectionState connectionState);
	/** Queues the next axis positions, one per 10 ms cycle; blocks while the queue is full. */
	void queueMove(int[] positions) throws Exception;
	boolean startJogging(int motor, boolean plus) throws Exception;
	void stopJogging(int motor) throws Exception;
	void startHoming(int motor, int homeDirection);
	void stopHoming(int motor);
	boolean isPositionReset(int motor);
	void abortAll();
	void setPosition(int motor, int position);
	int[] getMotorPosition();
	void armProbe(boolean arm);
	int[] getProbePosition();
	double getVelocityFactor();
	MotorState getMotorState(int motor);
	void emergencyStop();
	void flush() throws InterruptedException;
	void setPairXA(boolean pair);
	int getNumberOfMotors();
	boolean getProbeTriggered();
	void startRunning();
	void stopRunning();
	boolean getProbeInputAsserted();
	boolean getHomeInputAsserted(int motor);
	boolean getProbeInput();
	boolean getArcTransferInput();
	boolean getHomeInput(int motor);
	boolean getIsControllerInManualMode();
	boolean isHoming(int motor);
	boolean getDigitalInput(int ch);
	void setDigitalOutput(int ch, boolean value);
	int getAnalogInput(int ch);
	void setAnalogOutput(int ch, int value);
	boolean getDigitalOutput(int ch);
	int getAnalogOutput(int ch);
	int getMaxVelo();
	int getMaxTravel();
	void setMpgTarget(int motor, int target, int speed);
	boolean isInMpgMode(int motor);
	void setMpgTargetSpeed(int motor, int speed);
	boolean isIdle(int motor);
	void setTestMode(boolean on);
}
