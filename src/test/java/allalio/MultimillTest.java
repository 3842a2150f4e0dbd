package allalio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The multimill kernel through VirtualStock on the OpenCL device 0.
 */
class MultimillTest {
	/**
	 * The stock's height map as rows of hex digits, row y = 0 first.
	 */
	private static String picture(VirtualStock stock) {
		int[] h = stock.getHeightMap();
		StringBuilder s = new StringBuilder();
		for (int y = 0; y < stock.getSizeY(); y++) {
			for (int x = 0; x < stock.getSizeX(); x++)
				s.append(Integer.toHexString(h[x + y * stock.getSizeX()]));
			s.append('\n');
		}
		return s.toString();
	}

	@Test
	void cutLowersTheCellsUnderTheToolToItsHeight() {
		VirtualStock stock = new VirtualStock(0);
		try {
			// 14 x 8 cells from x -2, y -2, bottom at z -5, 10 high (a), border cleared (0)
			stock.createSquereStock(1, -2, -2, -5, 14, 8, 10);
			// flat 4 x 4 tool without its corners, axis at its cell 2: overlapping positions 5 deep,
			// one crossing them 3 deep (the deeper cut stays), one below the bottom (cut to 0)
			stock.setTool(new VirtualTool(4));
			int[] path = { 1, 1, 0, 2, 1, 0, 3, 1, 0, 5, 1, 2, 9, 3, -9 };
			stock.queueCut(path, 0, 3, path.length / 3);
			assertEquals(String.join("\n", "00000000000000", "0a555577aaaaa0", "055555577aaaa0",
					"055555577a00a0", "0a555577a00000", "0aaaaaaaa00000", "0aaaaaaaaa00a0", "00000000000000", ""),
					picture(stock));

			// a ball end of 6 cells at reso 1 (heights 0 at its axis to 3 at its rim) on a new stock
			stock.createSquereStock(1, -2, -2, -5, 14, 8, 10);
			stock.setTool(new VirtualTool(6, 6, 3, 0, 0));
			stock.queueCut(new int[] { 4, 1, -1 }, 0, 3, 1);
			assertEquals(String.join("\n", "00000000000000", "0aaa65556aaaa0", "0aaa54445aaaa0",
					"0aa7544457aaa0", "0aaa54445aaaa0", "0aaa65556aaaa0", "0aaaaa7aaaaaa0", "00000000000000", ""),
					picture(stock));
		} finally {
			stock.close();
		}
	}
}
