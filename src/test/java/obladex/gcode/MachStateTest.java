package obladex.gcode;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.obladex.uwk.Observable;

class MachStateTest {
	@Test
	void workOffsetFromLocalMovesAxisToLocal() throws Exception {
		MachState s = new MachState("", true);
		s.setAxisPos(new double[] { 10, 20, 30, 0, 0, 0 });
		int base = s.getWorkOffsetBaseIndex();
		s.setParam(base + 19, Math.PI / 2);
		s.setWorkOffsetFromLocal(0, 0.0);
		s.setWorkOffsetFromLocal(1, 5.0);
		s.setWorkOffsetFromLocal(2, -2.0);
		ParserTest.assertPos(new double[] { 0, 5, -2 }, s.axisToLocal(s.getAxisPos()));
		// a local X step runs along machine Y under the 90 degree rotation
		ParserTest.assertPos(new double[] { 1, 5, -2 }, s.axisToLocal(new double[] { 10, 21, 30 }));
		// the program's coordinates are work coordinates: X0 Y5 Z-2 is the current machine position
		ParserTest.assertPos(new double[] { 10, 20, 30 }, ParserTest.parse("G0 X0 Y5 Z-2\n", -1, s).m_Next.getPosition());
		// another active offset (G55) has its own block, still zero
		s.setParam(5220, 2);
		assertNotEquals(base, s.getWorkOffsetBaseIndex());
		ParserTest.assertPos(new double[] { 10, 20, 30 }, s.axisToLocal(s.getAxisPos()));
	}

	@Test
	void variablesFollowParametersAndCopiesStandAlone() {
		MachState s = new MachState("", true);
		AtomicInteger heard = new AtomicInteger();
		s.getVariable(5220).addObserver((Observable o) -> heard.incrementAndGet());
		s.setParam(5220, 3);
		assertEquals(3, s.getNumericVariable(5220).intValue());
		MachState copy = new MachState("SIMULATION", s);
		copy.setParam(5220, 1);
		assertEquals(3, s.getParamInt(5220));
		s.restoreStateFrom(copy);
		assertEquals(3, heard.get()); // once on adding, then 3, then back to 1
		s.getVariable(15212).setValue(0.25);
		assertEquals(0.25, s.getParamDouble(15212));
		s.setParam(268435456, 0, "Meta+Z");
		assertEquals("Meta+Z", s.getParamString(268435456, 0));
		assertNull(s.getParamString(268435456, 1));
	}
}
