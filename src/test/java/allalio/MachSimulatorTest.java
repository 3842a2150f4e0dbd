package allalio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import obladex.gcode.FileReader;
import obladex.gcode.MachState;

import org.junit.jupiter.api.Test;

/** Each simulate hands the listener the map of the program's STOCK line, also after an edit (needs OpenCL). */
class MachSimulatorTest {
	@Test
	void simulationReportsTheStockOfTheProgram() throws Exception {
		BlockingQueue<GLShape> maps = new ArrayBlockingQueue<>(4);
		MachSimulator sim = new MachSimulator((map, pos) -> maps.add(map));
		String[] text = { "%!SIMU STOCK 1 40 30 20 -20 -15 0\nT 1\nG0 X0 Y0 Z10\nG1 X10 F600\nM2\n" };
		FileReader.FileAccessor acc = name -> text[0].getBytes();
		sim.simulate(new MachState("", true), acc, "a", -1);
		GLShape map = maps.poll(30, TimeUnit.SECONDS);
		assertEquals(39, map.m_Width);
		assertEquals(29, map.m_Depth);

		text[0] = text[0].replace("STOCK 1 40 30", "STOCK 0.5 40 10");
		sim.simulate(new MachState("", true), acc, "a", -1);
		map = maps.poll(30, TimeUnit.SECONDS);
		assertEquals(79, map.m_Width);
		assertEquals(19, map.m_Depth);
	}
}
