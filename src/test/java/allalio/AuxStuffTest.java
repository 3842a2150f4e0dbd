/*
 * Tests AuxStuff's file and display helpers: a whitespace-separated path file loads as one flat
 * int array, a height map saves as raw 4-byte integers, and a window given a height map shows it
 * on screen.
 */
package allalio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuxStuffTest {
	@Test
	void pathFileAndRawHeightMapFile(@TempDir Path dir) throws Exception {
		Path path = dir.resolve("cutpath.txt");
		// Spaces, a tab and line breaks all separate numbers, and leading blanks are skipped.
		Files.writeString(path, "1 2 -3\n  40\t5 6\n");
		assertArrayEquals(new int[] { 1, 2, -3, 40, 5, 6 }, AuxStuff.loadPath(path.toString()));

		Path raw = dir.resolve("map.raw");
		AuxStuff.saveHeightmapToFile(new int[] { 0, 258, -1 }, raw.toString());
		// ByteBuffer is big-endian by default, so 258 is stored as bytes 0 0 1 2 and -1 as four
		// 0xff bytes.
		assertArrayEquals(ByteBuffer.allocate(12).putInt(0).putInt(258).putInt(-1).array(), Files.readAllBytes(raw));
	}

	/**
	 * The window opens empty, as MachSimulator's does, and shows the map handed to it (grey pixels).
	 */
	@Test
	void windowShowsTheHeightMapItIsGiven() throws Exception {
		OpenGLWindow window = AuxStuff.showHeightmapAs3D(null, 100, 100);
		int[] heights = new int[20 * 10];
		for (int i = 0; i < heights.length; i++)
			heights[i] = i % 20 < 10 ? 5 : 0;
		window.updateHeightMap(GLShape.createHeightMap(20, 10, 1, 1, heights), null);
		Robot robot = new Robot();
		int grey = 0;
		// Up to 50 captures, 200 ms apart, stopping once 1000 grey pixels appear.
		for (int i = 0; i < 50 && grey < 1000; i++) {
			Thread.sleep(200);
			BufferedImage shot = robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
			grey = 0;
			for (int y = 0; y < shot.getHeight(); y++)
				for (int x = 0; x < shot.getWidth(); x++) {
					int rgb = shot.getRGB(x, y) & 0xffffff;
					// A pixel counts as grey when it is not black and its red, green and blue
					// bytes are equal, so 0x808080 counts but 0x808081 does not.
					if (rgb != 0 && (rgb & 0xff) == (rgb >> 16) && (rgb & 0xff) == ((rgb >> 8) & 0xff))
						grey++;
				}
		}
		// Every window is disposed before the assertion, so a failing test leaves none open.
		for (Window w : Window.getWindows())
			w.dispose();
		assertTrue(grey >= 1000, grey + " grey pixels");
	}
}
