/*
 * Drives the motor controller through its simulated connection and checks queued moves, position
 * resets, outputs read back as inputs, jogging, homing, probing, and the failure path when a real
 * board is absent. connect builds the controller on a three-axis scaler state and keeps it in
 * m_Controller, so shutDown can take it to SHUTDOWN after each test. simulate also waits until the
 * version string arrives. Because the controller works asynchronously, tests either block on flush
 * or poll with await before asserting.
 */
package brivatro;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.obladex.plugin.ConnectionState;

import brivatro.simulator.probe.EdgeProbingSimulator;
import obladex.ToadCommLogger;
import obladex.gcode.MachState;

/** The controller driving the simulated board (and the real board's comm with no board plugged in). */
class BrivaTroMotorControllerTest {
	/**
	 * Set by connect and read by shutDown after each test, so every test has to go through
	 * connect, directly or via simulate, before it ends.
	 */
	private BrivaTroMotorController m_Controller;

	private BrivaTroMotorController connect(ConnectionState state) {
		MachState ms = new MachState("test", true);
		// At 100 steps per mm, step counts in the tests convert directly: 1600 steps on X is 16
		// mm.
		for (int a = 0; a < 3; a++)
			ms.setParam(MachState.AXIS_SCALER, a, 100.0); // steps per mm
		m_Controller = new BrivaTroMotorController(6, new BrivaTroComm(), ms, null, new ToadCommLogger());
		m_Controller.setConnectionState(state);
		return m_Controller;
	}

	private BrivaTroMotorController simulate() {
		BrivaTroMotorController c = connect(ConnectionState.SIMULATION);
		// A non-null version is the sign that the simulated board has answered;
		// connectsMovesAndSetsOutputs expects it to be "2.0.1-4".
		await(() -> c.getVersion() != null);
		return c;
	}

	/**
	 * Polls every 10 ms for up to 5 s, so a condition that never holds fails the test instead of
	 * hanging it; an interrupt is rethrown unchecked.
	 */
	private static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@AfterEach
	void shutDown() {
		m_Controller.setConnectionState(ConnectionState.SHUTDOWN);
	}

	@Test
	void connectsMovesAndSetsOutputs() throws Exception {
		BrivaTroMotorController c = simulate();
		assertEquals(ConnectionState.SIMULATION, c.getConnectionState());
		assertEquals("2.0.1-4", c.getVersion());
		c.queueMove(new int[] { 100, -50, 20, 0, 0, 0 });
		c.queueMove(new int[] { 1000, -200, 40, 0, 0, 0 }); // X beyond one cycle's limit: split
		c.flush();
		// The reported position has four entries, so only the first four of the six queued targets
		// are compared.
		assertArrayEquals(new int[] { 1000, -200, 40, 0 }, c.getMotorPosition());
		// setPosition changes the counter without moving and takes effect asynchronously, so the
		// test waits for both the new value and the reset flag.
		c.setPosition(1, 500);
		await(() -> c.getMotorPosition()[1] == 500 && c.isPositionReset(1));
		c.queueMove(new int[] { 1000, 600, 40, 0, 0, 0 });
		c.flush();
		assertEquals(600, c.getMotorPosition()[1]);

		// In the simulator, digital output 0 comes back as the arc-transfer input and analog
		// output 0 as analog input 0, as the awaits below rely on.
		c.setDigitalOutput(0, true);
		c.setAnalogOutput(0, 200);
		await(() -> c.getArcTransferInput() && c.getAnalogInput(0) == 200);
		c.setDigitalOutput(0, false);
		await(() -> !c.getArcTransferInput());
	}

	@Test
	void jogsUntilStopped() throws Exception {
		BrivaTroMotorController c = simulate();
		// With false, axis 1 runs toward negative positions, which the wait for a value below -100
		// shows.
		assertTrue(c.startJogging(1, false));
		await(() -> c.getMotorPosition()[1] < -100);
		c.stopJogging(1);
		await(() -> c.isIdle(1));
		int p = c.getMotorPosition()[1];
		// A position that is unchanged 100 ms after idle shows the jog really stopped rather than
		// merely slowing.
		Thread.sleep(100);
		assertEquals(p, c.getMotorPosition()[1]);
		c.startRunning();
		assertFalse(c.startJogging(1, true), "no jogging while a program runs");
	}

	@Test
	void homesToTheSwitchAndResetsThePosition() {
		BrivaTroMotorController c = simulate();
		// The reset flag is cleared while homing and set again only once the switch is found and
		// the position zeroed.
		c.startHoming(0, -1);
		assertFalse(c.isPositionReset(0));
		await(() -> !c.isHoming(0));
		await(() -> c.getMotorPosition()[0] == 0);
		assertTrue(c.isPositionReset(0));
		assertTrue(c.getHomeInput(0));
	}

	@Test
	void armedProbeStopsAtTheContact() throws Exception {
		BrivaTroMotorController c = simulate();
		// stock X 20..140 mm; the probe touches when X reaches 16 mm
		c.m_Simulator.setProbeSimulator(new EdgeProbingSimulator(0, 1, 0));
		// X 1400 steps is 14 mm, short of the 16 mm contact, so the probe must still read clear.
		c.queueMove(new int[] { 1400, 6000, 2000, 0, 0, 0 });
		c.flush();
		assertFalse(c.getProbeInputAsserted());
		c.armProbe(true);
		c.queueMove(new int[] { 2000, 6000, 2000, 0, 0, 0 });
		await(() -> c.getProbeTriggered());
		c.flush();
		// The move toward 20 mm stops at contact: 16 mm times 100 steps gives 1600 for both the
		// latched probe position and the motor.
		assertEquals(1600, c.getProbePosition()[0]);
		assertEquals(1600, c.getMotorPosition()[0]);
		assertTrue(c.getProbeInputAsserted());

		c.armProbe(false);
		await(() -> !c.getProbeTriggered());
		// Going back to 10 mm leaves the contact, while the latched probe position keeps 1600.
		c.queueMove(new int[] { 1000, 6000, 2000, 0, 0, 0 });
		c.flush();
		assertEquals(1000, c.getMotorPosition()[0]);
		assertFalse(c.getProbeInputAsserted());
		assertEquals(1600, c.getProbePosition()[0]);
	}

	@Test
	void realBoardNotPluggedIn() {
		// Without a board the state settles at DEVICE_NOT_FOUND, and queueMove then throws
		// IllegalArgumentException.
		BrivaTroMotorController c = connect(ConnectionState.CONNECTED);
		await(() -> c.getConnectionState() == ConnectionState.DEVICE_NOT_FOUND);
		assertThrows(IllegalArgumentException.class, () -> c.queueMove(new int[6]));
	}
}
