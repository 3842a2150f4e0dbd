package allalio;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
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

	/**
	 * A move before the STOCK line; then tool 1 of the TOOL line (3 mm) and tool 2 of the machine state
	 * (6 mm) each cut a slot along X at 0.1 mm a cell: 31 and 61 cells wide.
	 */
	@Test
	void toolsCutSlotsOfTheirDiameterInCells() throws Exception {
		BlockingQueue<GLShape> maps = new ArrayBlockingQueue<>(4);
		MachSimulator sim = new MachSimulator((map, pos) -> maps.add(map));
		String text = "G0 Z30\n%!SIMU STOCK 0.1 40 30 20 -20 -15 0\n%!SIMU TOOL 1 3 3 0 0 0\nT 1\nG0 X-10 Y0\n"
				+ "G1 Z15 F600\nG1 X10\nG0 Z30\nT 2\nG0 X-10 Y8\nG1 Z15\nG1 X10\nM2\n";
		sim.simulate(new MachState("", true), name -> text.getBytes(), "a", -1);
		assertNotNull(maps.poll(30, TimeUnit.SECONDS));
		Field stock = MachSimulator.class.getDeclaredField("m_Stock");
		stock.setAccessible(true);
		int[] h = ((VirtualStock) stock.get(sim)).getHeightMap();
		int[] width = new int[2];
		for (int y = 0; y < 300; y++)
			if (h[250 + y * 400] == 150)
				width[y < 190 ? 0 : 1]++;
		assertArrayEquals(new int[] { 31, 61 }, width);
	}
}
