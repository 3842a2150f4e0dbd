package allalio;

import com.jogamp.opengl.GL2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import ellelio.GlShape;

/**
 * A height map surface, drawn by ellelio's GlShape as one triangle strip.
 */
public class GLShape extends GlShape {
	/**
	 * Extent of the surface in x and y.
	 */
	final float m_Width, m_Depth;

	private GLShape(FloatBuffer vertices, FloatBuffer normals, float width, float depth) {
		super(GL2.GL_TRIANGLE_STRIP, vertices, normals, null);
		m_Width = width;
		m_Depth = depth;
	}

	/**
	 * Surface over a sizeX by sizeY height map stored row after row, its cells cellX and cellY apart.
	 */
	public static GLShape createHeightMap(int sizeX, int sizeY, float cellX, float cellY, int[] heights) {
		// Strip pairs (x, y), (x, y + 1) along each row; rows are joined by repeating the last
		// vertex of one and the first of the next, which gives degenerate triangles.
		int rows = Math.max(sizeY - 1, 0);
		int count = rows * 2 * sizeX + Math.max(rows - 1, 0) * 2;
		FloatBuffer v = newBuffer(count), n = newBuffer(count);
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < sizeX; x++) {
				if (x == 0 && y > 0)
					put(v, n, sizeX, sizeY, cellX, cellY, heights, x, y);
				put(v, n, sizeX, sizeY, cellX, cellY, heights, x, y);
				put(v, n, sizeX, sizeY, cellX, cellY, heights, x, y + 1);
				if (x == sizeX - 1 && y < rows - 1)
					put(v, n, sizeX, sizeY, cellX, cellY, heights, x, y + 1);
			}
		v.rewind();
		n.rewind();
		return new GLShape(v, n, (sizeX - 1) * cellX, (sizeY - 1) * cellY);
	}

	private static FloatBuffer newBuffer(int vertices) {
		return ByteBuffer.allocateDirect(vertices * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	private static void put(FloatBuffer v, FloatBuffer n, int sizeX, int sizeY, float cellX, float cellY, int[] h, int x,
			int y) {
		v.put(x * cellX).put(y * cellY).put(h[x + y * sizeX]);
		// normal from the slopes to the neighbour cells, clamped at the edges
		float dx = (h[Math.min(x + 1, sizeX - 1) + y * sizeX] - h[Math.max(x - 1, 0) + y * sizeX]) / (2 * cellX);
		float dy = (h[x + Math.min(y + 1, sizeY - 1) * sizeX] - h[x + Math.max(y - 1, 0) * sizeX]) / (2 * cellY);
		float l = (float) Math.sqrt(dx * dx + dy * dy + 1);
		n.put(-dx / l).put(-dy / l).put(1 / l);
	}
}
