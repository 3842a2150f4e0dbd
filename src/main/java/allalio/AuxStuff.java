package allalio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Helpers of the milling experiments: cut path files, raw height map files and the 3D view.
 */
public class AuxStuff {
	/**
	 * Reads a text file of integer x y z triples, in cells, separated by white space.
	 */
	public static int[] loadPath(String fileName) {
		try {
			String[] tok = Files.readString(Path.of(fileName)).trim().split("\\s+");
			int[] path = new int[tok.length / 3 * 3];
			for (int i = 0; i < path.length; i++)
				path[i] = Integer.parseInt(tok[i]);
			return path;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the heights as raw 32 bit ints, big-endian, row after row.
	 */
	public static void saveHeightmapToFile(int[] heights, String fileName) {
		ByteBuffer bytes = ByteBuffer.allocate(heights.length * 4);
		bytes.asIntBuffer().put(heights);
		try {
			Files.write(Path.of(fileName), bytes.array());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Opens a window showing the height map in 3D; a null map gives an empty window.
	 */
	public static OpenGLWindow showHeightmapAs3D(int[] heights, int sizeX, int sizeY) {
		OpenGLWindow window = new OpenGLWindow(heights == null ? null : GLShape.createHeightMap(sizeX, sizeY, 1, 1, heights));
		window.run();
		return window;
	}
}
