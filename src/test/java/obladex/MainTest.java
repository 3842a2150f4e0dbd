/*
 * Runs the whole machine-control program against its simulated board and drives it as a user
 * would. Scripts go through MainWindow.execute, and a future collects the callback's exception.
 * Dialogs are answered by scanning every window for a label and clicking a named button. One Main
 * and its MachState are built once and shared by every test, and each test starts with the X, Y, Z
 * offsets and rotation of the active work offset zeroed. Swing is touched only through invokeLater
 * or invokeAndWait, while the test thread waits by polling with time limits.
 */
package obladex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import brivatro.simulator.probe.EdgeProbingSimulator;
import brivatro.simulator.probe.TouchPlateSimulator;
import ellelio.GcodeEditor;
import obladex.gcode.MachState;

/** The machine-control program on the simulated board: scripts, G31, the probing flows through their dialogs, shortcuts. */
class MainTest {
	/**
	 * The single program instance every test drives, built on the event thread in start.
	 */
	static Main m;
	/**
	 * The program's live machine state, read and written directly from the test thread.
	 */
	static MachState s;
	/**
	 * JUnit fills this static directory once for the class, before start runs, so the state file
	 * can live in it.
	 */
	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		Main.m_StateFile = new File(dir, "machstate.txt"); // none in the working directory is read or written
		SwingUtilities.invokeAndWait(() -> m = new Main(false));
		s = m.m_ActualMachState;
		s.setParam(15148, 10.0); // feed override: probing at ten times F60
		// Waits up to 5 s for the simulated board to report a version; the loop ends at the limit
		// even with no version, without failing.
		long end = System.currentTimeMillis() + 5000;
		while (m.m_MachController.m_MotorController.getVersion() == null && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}

	@BeforeEach
	void zeroOffsets() {
		// Indexes 0, 1 and 2 are the X, Y, Z offsets, and 19 is the rotation in radians, as
		// touchPlateCornerSetsOffsetsAndRotation reads it.
		for (int i : new int[] { 0, 1, 2, 19 })
			s.setParam(s.getWorkOffsetBaseIndex() + i, 0.0);
	}

	/**
	 * Blocks up to 60 s for the script's callback and returns null on success or the exception
	 * that ended it.
	 */
	static Exception run(String script) throws Exception {
		CompletableFuture<Exception> done = new CompletableFuture<>();
		// complete returns false on a second call, so the assertTrue flags a callback that fires
		// twice.
		SwingUtilities.invokeLater(() -> Main.m_MainWindow.execute(script, e -> assertTrue(done.complete(e))));
		return done.get(60, TimeUnit.SECONDS);
	}

	static double[] pos() {
		// Pulls the motor positions into the state first, so getAxisPos reports where the board is
		// now.
		m.m_MachController.syncMachStateWithMotorPositions();
		return s.getAxisPos();
	}

	/** Waits for the dialog saying text, presses its button. */
	static void answer(String text, String button) throws Exception {
		// Polls every 20 ms for up to a minute, scanning the showing dialogs on the event thread
		// on each pass.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			AbstractButton[] b = new AbstractButton[1];
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					// Cleared for each window, because find may have kept a matching button from a
					// dialog that lacks the text.
					b[0] = null;
					if (w instanceof JDialog && w.isShowing() && find((Container) w, text, button, b) == 2)
						return;
				}
				// No dialog matched, so nothing is clicked even if the last window left a button
				// in b.
				b[0] = null;
			});
			if (b[0] != null) {
				// The click runs as a separate event-thread task, after the scan has returned.
				SwingUtilities.invokeAndWait(b[0]::doClick);
				return;
			}
			Thread.sleep(20);
		}
		fail("no dialog " + text);
	}

	/** The editor's marker field (m_CurrentLine or m_ErrorLine). */
	static int marker(String field) throws Exception {
		// Reads a private int of GcodeEditor by reflection; the tests take -1 to mean that no line
		// is marked.
		java.lang.reflect.Field f = GcodeEditor.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.getInt(m.m_GCodeEditor);
	}

	/** Waits up to 20 s for the marker to hold line. */
	static void awaitMarker(String field, int line) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (marker(field) != line && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// Asserts again after the loop, so a timeout fails with the field's name and its last
		// value.
		assertEquals(line, marker(field), field);
	}

	static void runProgram(String text) throws Exception {
		// Replaces the whole editor text and presses Run; this returns once Run's handler returns,
		// while the program may still run, so callers wait with awaitMarker.
		SwingUtilities.invokeAndWait(() -> {
			GcodeEditor e = m.m_GCodeEditor;
			e.remove(0, e.getTextLengt());
			e.addText(text);
			m.m_Actions.getActionByName("Run").callOnPressed(null);
		});
	}

	/** Non-zero when c says text; 2 when it has the button too (kept in out). */
	private static int find(Container c, String text, String button, AbstractButton[] out) {
		// Walks the component tree depth first: said becomes 1 when any label below contains text,
		// and out keeps the last button whose text equals button. An empty text matches any label,
		// and out[0] is set whatever the return value, which is how the shortcut tests fetch a
		// button.
		int said = 0;
		for (Component k : c.getComponents()) {
			// String.valueOf turns a null label text into "null", so contains never receives null.
			if (k instanceof JLabel && String.valueOf(((JLabel) k).getText()).contains(text))
				said = 1;
			if (k instanceof AbstractButton && ((AbstractButton) k).getText().equals(button))
				out[0] = (AbstractButton) k;
			if (k instanceof Container)
				said |= find((Container) k, text, button, out);
		}
		// Returns 2 only when the text was seen and a button is held, though the button may sit in
		// a different subtree from the label.
		return said != 0 && out[0] != null ? 2 : said;
	}

	@Test
	void executeMovesTheMachineAndCallsBackNull() throws Exception {
		// An absolute rapid to 5, 3, 2, then a feed move to X6 that keeps Y 3 and Z 2.
		assertNull(run("G90 G0 X5 Y3 Z2\nG1 X6 F600\nM2"));
		assertArrayEquals(new double[] { 6, 3, 2 }, java.util.Arrays.copyOf(pos(), 3), 1e-9);
		assertNotNull(run("G0 X1 Q3")); // a parse error fails the script
	}

	@Test
	void g31StopsAtTheTouchAndKeepsIt() throws Exception {
		m.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(new EdgeProbingSimulator(0, 1, 0));
		int base = s.getWorkOffsetBaseIndex();
		// With work offset X 10, G0 X4 puts the tool at machine X 14, and G31 X10 aims at machine
		// X 20, the edge itself.
		s.setParam(base, 10.0);
		assertNull(run("G90 G0 Z20\nG0 X4 Y50\nG31 X10 F60\nM2")); // stock edge at X 20, probe radius 3, offset 1
		// The move stops at 20 - 3 - 1 = 16, short of its target, and that point is also kept as
		// the probed position.
		assertEquals(16, pos()[0], 1e-9);
		assertEquals(16, m.m_MachController.getProbedPosition()[0], 1e-9);
		// Parameter 2000 holds the touch in work coordinates: 16 - 10 = 6.
		assertEquals(6, s.getParamDouble(2000), 1e-9); // work coordinates
		// From machine X 10, a probe to machine X 12 never reaches the edge, so the script fails
		// and the probed position is cleared.
		assertNotNull(run("G0 X0\nG31 X2")); // no touch
		assertNull(m.m_MachController.getProbedPosition());
		m.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(null);
	}

	@Test
	void stopCycleEndsTheScriptWithAnException() throws Exception {
		// Starts at the origin, so the X100 move has room to be stopped part way.
		run("G90 G0 X0 Y0 Z0");
		CompletableFuture<Exception> done = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> Main.m_MainWindow.execute("G1 X100 F600", done::complete));
		// Lets the move get under way, so that stopCycle arrives mid-move.
		Thread.sleep(500);
		m.m_MachController.stopCycle();
		assertNotNull(done.get(10, TimeUnit.SECONDS));
		double x = pos()[0];
		assertTrue(x > 0 && x < 50, "stopped at " + x);
		// The position is checked again 200 ms later, so the axis must stay halted and not resume.
		Thread.sleep(200);
		assertEquals(x, pos()[0]);
	}

	@Test
	void edgeProbingSetsTheOffsetAndCancelLeavesIt() throws Exception {
		int base = s.getWorkOffsetBaseIndex();
		// Started with invokeLater so that this thread stays free to answer the flow's dialogs.
		SwingUtilities.invokeLater(() -> new EdgeProbing().startProbing(m, 0, 1, 0));
		answer("Confirm Probing", "Yes");
		answer("Probing succesful!", "OK");
		// The X offset takes the touch point, 16, the same value g31StopsAtTheTouchAndKeepsIt
		// reaches.
		assertEquals(16, s.getParamDouble(base), 1e-9);

		SwingUtilities.invokeLater(() -> new EdgeProbing().startProbing(m, 1, -1, 0));
		answer("Confirm Probing", "Yes");
		// Gives the probing time to start, so that Cancel meets a probe in progress.
		Thread.sleep(300);
		answer("Probing in progress", "Cancel");
		answer("Probing failed!", "OK");
		// After the cancel, the Y offset keeps the zero set before the test.
		assertEquals(0, s.getParamDouble(base + 1));
	}

	@Test
	void touchPlateCornerSetsOffsetsAndRotation() throws Exception {
		SwingUtilities.invokeLater(() -> new TouchPlateProbing().startTouch(m, TouchPlateProbing.Corner.BOTTOM_LEFT));
		answer("Confirm Touch Plate Probing", "Yes");
		answer("Probing succesful!", "OK");
		int base = s.getWorkOffsetBaseIndex();
		// the simulated plate lies 3° turned; its inner corner, 5 mm in from its edges, on a stock top at Z 37.75
		assertArrayEquals(new double[] { 21.89, 17.69, 37.75 }, new double[] { s.getParamDouble(base), s.getParamDouble(base + 1), s.getParamDouble(base + 2) }, 0.02);
		// Offset 19 holds the plate's rotation in radians.
		assertEquals(3, Math.toDegrees(s.getParamDouble(base + 19)), 0.02);
	}

	@Test
	void calibrationFindsTheSimulatedProbe() throws Exception {
		s.setParam(s.getWorkOffsetBaseIndex(), 16.0); // as left by edge probing
		SwingUtilities.invokeLater(() -> new ProbeCalibration2().startCalibration(m, 20));
		answer("Confirm Probe Calibration", "Yes");
		answer("0° orientation", "Yes");
		answer("180° orientation", "Yes");
		answer("Probe calibration succeeded!", "OK");
		// probe diameter 6 found (to the 0.01 mm step), tip offset 1, 0.5; less the probe diameter (15213, 6)
		assertArrayEquals(new double[] { -4, -3.5, -2, -2.5 }, new double[] { s.getParamDouble(67108864, 0), s.getParamDouble(67108864, 1), s.getParamDouble(67108865, 0), s.getParamDouble(67108865, 1) }, 0.011);
	}

	@Test
	void shortcutRunsItsAction() throws Exception {
		// Two shortcuts: 15306 holds their count, and 268435456 and 268435457 hold each key and
		// each action name, indexed from 0.
		s.setParam(15306, 2);
		s.setParam(268435456, 0, "F5");
		s.setParam(268435457, 0, "Stop Cycle");
		s.setParam(268435456, 1, "F6");
		// No action has this name, so pressing F6 shows a warning that names it.
		s.setParam(268435457, 1, "Undefined");
		ShortcutManager sm = new ShortcutManager(m);
		sm.loadShortcuts(s);
		CompletableFuture<Exception> done = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> Main.m_MainWindow.execute("G90 G1 X100 F600", done::complete));
		Thread.sleep(300);
		// F5 runs Stop Cycle during the move, so the script ends with an exception.
		SwingUtilities.invokeAndWait(() -> assertTrue(sm.dispatchShortcutEvent(null, ShortcutManager.Press.PRESSED, "F5")));
		assertNotNull(done.get(10, TimeUnit.SECONDS));
		SwingUtilities.invokeAndWait(() -> {
			// A key with no shortcut is not handled.
			assertFalse(sm.dispatchShortcutEvent(null, ShortcutManager.Press.PRESSED, "F7"));
			sm.dispatchShortcutEvent(null, ShortcutManager.Press.PRESSED, "F6");
			assertTrue(Main.m_MainWindow.m_Message.getText().contains("'Undefined'"));
		});
	}

	@Test
	void simulateShowsTheMainProgramInItsOwnWindow() throws Exception {
		// Simulate opens a frame titled Height map, and the test allows it a second to appear.
		SwingUtilities.invokeAndWait(() -> m.m_Actions.getActionByName("Simulate").callOnPressed(null));
		Thread.sleep(1000);
		SwingUtilities.invokeAndWait(() -> assertTrue(java.util.Arrays.stream(Window.getWindows())
				.anyMatch(w -> w.isShowing() && w instanceof javax.swing.JFrame && "Height map".equals(((javax.swing.JFrame) w).getTitle()))));
	}

	@Test
	void simulateShowsItsWindowAgainOnceClosed() throws Exception {
		simulateShowsTheMainProgramInItsOwnWindow();
		// After every Height map frame is disposed, a second Simulate must show one again.
		SwingUtilities.invokeAndWait(() -> java.util.Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof javax.swing.JFrame && "Height map".equals(((javax.swing.JFrame) w).getTitle())).forEach(Window::dispose));
		simulateShowsTheMainProgramInItsOwnWindow();
	}

	@Test
	void runMarksTheRunningLineAndAParseError() throws Exception {
		run("G90 G0 X0 Y0 Z0");
		runProgram("G90\nG1 X20 F60\nG0 Y7 Z1\nM2\n");
		awaitMarker("m_CurrentLine", 2);
		awaitMarker("m_CurrentLine", -1);
		assertArrayEquals(new double[] { 20, 7, 1 }, java.util.Arrays.copyOf(pos(), 3), 1e-9);

		runProgram("G0 X1\nG0 X=25\nM2\n");
		awaitMarker("m_ErrorLine", 2);
		SwingUtilities.invokeAndWait(() -> assertTrue(Main.m_MainWindow.m_Message.getText().contains(":2")));
		assertEquals(-1, marker("m_CurrentLine"));

		runProgram("M2\n"); // the next run clears the error's message as it starts
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("script"))
				t.join(20000); // this Run ends before the next test's script starts
		SwingUtilities.invokeAndWait(() -> assertEquals("", Main.m_MainWindow.m_Message.getText()));
		assertEquals(-1, marker("m_ErrorLine"));
	}

	@Test
	void shortcutMadeInTheEditorIsKeptInTheStateFile() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			AbstractButton[] b = new AbstractButton[1];
			// The New Shortcut button opens a key capture, which the next dispatched key
			// completes.
			find(Main.m_MainWindow.m_Frame.getContentPane(), "", "<html><i>New Shortcut</i></html>", b);
			b[0].doClick();
			m.m_ShortcutManager.dispatchShortcutEvent(null, ShortcutManager.Press.PRESSED, "F9"); // the key captured
		});
		// A non-default offset value, to show that it survives the save and reload.
		s.setParam(s.getWorkOffsetBaseIndex() + 1, 12.5);
		m.saveState();
		MachState loaded = new MachState("LOADED", false);
		// A fresh state reads back the file that saveState wrote.
		loaded.load(Main.m_StateFile);
		int n = loaded.getParamInt(15306);
		// The new shortcut is the last one, at index count - 1.
		assertEquals("F9", loaded.getParamString(268435456, n - 1));
		assertEquals(12.5, loaded.getVariable(s.getWorkOffsetBaseIndex() + 1).getValue());
		// 15176 and 5220 come back with their own types, Boolean and Integer, rather than as
		// doubles.
		assertEquals(Boolean.TRUE, loaded.getVariable(15176).getValue());
		assertEquals(Integer.valueOf(1), loaded.getVariable(5220).getValue());
		// A manager loaded only from the file must still handle F9.
		ShortcutManager sm = new ShortcutManager(m);
		sm.loadShortcuts(loaded);
		SwingUtilities.invokeAndWait(() -> assertTrue(sm.dispatchShortcutEvent(null, ShortcutManager.Press.PRESSED, "F9")));
	}

	@Test
	void shortcutDialogsClosedWithoutAKeyLeaveTheNextKeyToItsShortcut() throws Exception {
		String newShortcut = "<html><i>New Shortcut</i></html>";
		AbstractButton[] b = new AbstractButton[1];
		SwingUtilities.invokeAndWait(() -> {
			find(Main.m_MainWindow.m_Frame.getContentPane(), "", newShortcut, b);
			b[0].doClick();
			m.m_ShortcutManager.dispatchShortcutEvent(null, ShortcutManager.Press.PRESSED, "F8"); // F8 made, its action Undefined
		});
		// Each dialog is cancelled without a key, and afterwards F8 must still reach its shortcut
		// rather than a capture left waiting.
		for (String button : new String[] { newShortcut, "F8" }) { // the new and the edit dialog, cancelled
			SwingUtilities.invokeAndWait(() -> {
				find(Main.m_MainWindow.m_Frame.getContentPane(), "", button, b);
				b[0].doClick();
			});
			answer("or click Cancel", "Cancel");
			SwingUtilities.invokeAndWait(() -> {
				// Cleared, so the check below sees only this press's message.
				Main.m_MainWindow.m_Message.setText("");
				assertTrue(m.m_ShortcutManager.dispatchShortcutEvent(null, ShortcutManager.Press.PRESSED, "F8"));
				assertTrue(Main.m_MainWindow.m_Message.getText().contains("'Undefined'"), button);
			});
		}
	}

	@Test
	void touchPlateWithoutProbeZKeepsTheZOffset() throws Exception {
		int base = s.getWorkOffsetBaseIndex();
		s.setParam(base + 2, 7.5);
		// Turned off only for this flow and restored in finally, since the state is shared with
		// later tests.
		s.setParam(15209, false);
		try {
			SwingUtilities.invokeLater(() -> new TouchPlateProbing().startTouch(m, TouchPlateProbing.Corner.BOTTOM_LEFT));
			answer("Confirm Touch Plate Probing", "Yes");
			answer("Probing succesful!", "OK");
		} finally {
			s.setParam(15209, true);
		}
		// Z keeps its 7.5 while X is still probed, to 21.89.
		assertEquals(7.5, s.getParamDouble(base + 2));
		assertEquals(21.89, s.getParamDouble(base), 0.02);
	}

	@Test
	void touchPlateOnTheSwappedCornerMovesItsOwnAxisAndKeepsAnUnprobedZ() throws Exception {
		run("G90 G0 X45 Y35 Z11"); // where the flow starts in simulation
		// Holds the least X at which the probe state is read, to show how far X backs off.
		double[] minX = { 45 };
		// a plate below and right of the start, its edges 2 mm off it
		m.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(new TouchPlateSimulator(53, 27, 0, 10, 10) {
			@Override
			public boolean getProbeState(double[] p) {
				// Every probe reading passes through here, so minX follows the tool's lowest X
				// while probing.
				minX[0] = Math.min(minX[0], p[0]);
				return super.getProbeState(p);
			}
		});
		int base = s.getWorkOffsetBaseIndex();
		s.setParam(base + 2, 7.5);
		s.setParam(15209, false);
		// Both switches are off for this flow and restored in finally, as the state is shared.
		s.setParam(15210, false);
		try {
			SwingUtilities.invokeLater(() -> new TouchPlate().startTouch(m, TouchPlate.Corner.BOTTOM_RIGHT));
			answer("Confirm Touch Plate Probin", "Yes");
			answer("Probing succesful!", "OK");
		} finally {
			s.setParam(15209, true);
			s.setParam(15210, true);
			m.m_MachController.m_MotorController.m_Simulator.setProbeSimulator(null);
		}
		assertEquals(39, minX[0], 0.01); // X backs off 6 mm to probe, and no further
		assertEquals(7.5, s.getParamDouble(base + 2));
	}
}
