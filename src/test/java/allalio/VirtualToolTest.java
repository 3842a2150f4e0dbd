package allalio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VirtualToolTest {
	/**
	 * VirtualTool's own test3 tool (D 80, Ds 100, taper 30°): the flank rises by 1/tan(b) a cell, so
	 * 48 cells out it stands at 40 tan(10°) + 8 / tan(30°) = 20.9.
	 */
	@Test
	void taperedFlankRisesByTheTangent() {
		VirtualTool tool = new VirtualTool(100, 80, 10, Math.toRadians(10), Math.toRadians(30));
		int[] map = tool.getHeightMap(1);
		int size = tool.getSize(1), half = size / 2;
		assertEquals(21, map[half + 48 + half * size]);
		assertEquals(0, map[half + half * size]);
	}
}
