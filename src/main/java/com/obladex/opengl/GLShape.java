package com.obladex.opengl;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class GLShape {

	private FloatBuffer m_VertexBuffer;
	private FloatBuffer m_NormalBuffer;
	private ShortBuffer m_IndexBuffer;
	private int m_Type;

	public GLShape(int type, FloatBuffer vertexBuffer, FloatBuffer normalBuffer, ShortBuffer indexBuffer) {
		m_Type = type;
		m_VertexBuffer = vertexBuffer;
		m_NormalBuffer = normalBuffer;
		m_IndexBuffer = indexBuffer;
	}

	/**
	 * Direct buffers in native order are used so GL can read them. Each put leaves the position at
	 * the end, which render rewinds.
	 */
	public GLShape(int type, float[] vertices, float[] normals, short[] indices) {
		m_Type = type;
		
		ByteBuffer vbb = ByteBuffer.allocateDirect(4 * vertices.length);
		vbb.order(ByteOrder.nativeOrder());
		m_VertexBuffer = vbb.asFloatBuffer();
		m_VertexBuffer.rewind();
		m_VertexBuffer.put(vertices);

		ByteBuffer nbb = ByteBuffer.allocateDirect(4 * normals.length);
		nbb.order(ByteOrder.nativeOrder());
		m_NormalBuffer = nbb.asFloatBuffer();
		m_NormalBuffer.rewind();
		m_NormalBuffer.put(normals);

		ByteBuffer ibb = ByteBuffer.allocateDirect(2 * indices.length);
		ibb.order(ByteOrder.nativeOrder());
		m_IndexBuffer = ibb.asShortBuffer();
		m_IndexBuffer.rewind();
		m_IndexBuffer.put(indices);
	}

	public static GLShape createLines(float[] lines) {
		int count = lines.length;
		if (count < 6) {
			throw new IllegalArgumentException("At least two vertixes required");
		}		
		// Each segment takes two xyz vertices, i.e. 6 floats. For example, 12 floats give 2
		// segments.
		if (count % 6 != 0) {
			throw new IllegalArgumentException("Even number of vertexes required");
		}
					
		ByteBuffer vbb = ByteBuffer.allocateDirect(4 * count);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer linesBuffer = vbb.asFloatBuffer();
		linesBuffer.rewind();
		linesBuffer.put(lines);
		linesBuffer.rewind();
		
		return new GLShape(GLES10.GL_LINES, linesBuffer, null, null);
	}
	
	private static final float PI2 = (float) Math.PI * 2f;
	private static final float PI = (float) Math.PI;
	
	/**
	 * Creates disk with (0, 0, 0) in the center and normal (0, 0, 1) 
	 * @param radius
	 * @param count
	 * @return disk
	 */
	public static GLShape createDisk(float radius, int count) {
		return createDisk(radius, 1, count);
	}

	/**
	 * Vertex count is the outer vertex, index count is the centre. For count = 4 the rim is (r,
	 * 0), (0, r), (-r, 0), (0, -r) and the centre has index 4.
	 */
	public static GLShape createDisk(float radius, float normal, int count) {
		// Vertex coordinates for circle 
		float[] vertices = new float[3 * (count + 1)]; 
		int vi = 0;
		
		// Normals array for vertices
		float[] normals = new float[3 * (count + 1)];
		int ni = 0;
		
		// Initilize for vertices loop
		float x = 1f, y = 0f;
		float angle = PI2 / count;
		float cosa = (float) Math.cos(angle);
		float sina = (float) Math.sin(angle);		
		for (int i = 0; i < count; i++) {
			vertices[vi++] = x * radius;
			vertices[vi++] = y * radius;
			vertices[vi++] = 0;
			normals[ni++] = 0;
			normals[ni++] = 0;
			normals[ni++] = normal;
			
			// Each step rotates the previous point by angle, so rounding adds up over the loop.
			float newx = x * cosa - y * sina;
			float newy = x * sina + y * cosa;
			x = newx;
			y = newy;		
		}
		
		// Centre of circle
		vertices[vi++] = 0;
		vertices[vi++] = 0;
		vertices[vi++] = 0;
		normals[ni++] = 0;
		normals[ni++] = 0;
		normals[ni++] = normal;

		// Create array of indices to describe triangles which will be used to draw
		short[] indices = new short[3 * count]; // So many triangles
		int ii = 0;
		for (int i = 0; i < count; i++) {
			indices[ii++] = (short) (i);
			indices[ii++] = (short) ((i + 1) % count);
			indices[ii++] = (short) (count); // to center
		}
		
		// Construct shape
		return new GLShape(GLES10.GL_TRIANGLES, vertices, normals, indices);
	}

	/**
	 * Add coordinates and normal to vertices and normals arrays at index
	 * @param index
	 * @param vertices
	 * @param x
	 * @param y
	 * @param z
	 * @param normals
	 * @param nx
	 * @param ny
	 * @param nz
	 * @return adjusted index
	 */
	private static int addVertex(int index, float[] vertices, float[] normals, 
			float x, float y, float z, 
			float nx, float ny, float nz) {
		// Returns index + 3, the offset of the next vertex.
		int i = index;
		vertices[index++] = x;
		vertices[index++] = y;
		vertices[index++] = z;
		normals[i++] = nx;
		normals[i++] = ny;
		normals[i++] = nz;
		
		return i;
	}
	
	/**
	 * vi must be the float offset of the first vertex of a side, so side = vi / 12. For example,
	 * vi = 24 gives side 2, vertices 8..11 and index slots 12..17.
	 */
	private static void addQuadIndices(int vi, short[] indices) {
		int side = vi / (4 * 3); // 4 = vertecies count, 3 = (x, y, z)
		final short d = 0;
		int last = side * 4;
		int ni = side * 2 * 3;

		// First triangle
		indices[ni++] = (short)(last + d + 0);
		indices[ni++] = (short)(last + d + 1);
		indices[ni++] = (short)(last + d + 2);

		// Second triangle
		indices[ni++] = (short)(last + d + 2);
		indices[ni++] = (short)(last + d + 3);
		indices[ni++] = (short)(last + d + 0);				
	}
	
	/**
	 * xr, yr and zr are half sizes. Each face gets its own 4 vertices so that every face keeps a
	 * flat normal. The corner order of each face sets its triangle winding.
	 */
	public static GLShape createCuboid(float xr, float yr, float zr) {
		// Assume side has size of 2 points and centered around zero
		int sides = 6;
		float[] vertices = new float[4 * 3 * sides]; // 4 = vertecies count, 3 = (x, y, z) * number of sides
		float[] normals = new float[vertices.length];
		short[] indices = new short[3 * 2 * sides]; // each side is made of two triangles
		int vi = 0, ni = vi;
		
		// -z side		
		vi = addVertex(vi, vertices, normals, -xr, -yr, -zr, 0, 0, -1);
		vi = addVertex(vi, vertices, normals, +xr, -yr, -zr, 0, 0, -1);
		vi = addVertex(vi, vertices, normals, +xr, +yr, -zr, 0, 0, -1);
		vi = addVertex(vi, vertices, normals, -xr, +yr, -zr, 0, 0, -1);
		addQuadIndices(ni, indices);
		ni = vi;

		// +z side
		vi = addVertex(vi, vertices, normals, -xr, +yr, +zr, 0, 0, 1);
		vi = addVertex(vi, vertices, normals, +xr, +yr, +zr, 0, 0, 1);
		vi = addVertex(vi, vertices, normals, +xr, -yr, +zr, 0, 0, 1);
		vi = addVertex(vi, vertices, normals, -xr, -yr, +zr, 0, 0, 1);
		addQuadIndices(ni, indices);
		ni = vi;
		
		// -y side
		vi = addVertex(vi, vertices, normals, -xr, -yr, -zr, 0, -1, 0);
		vi = addVertex(vi, vertices, normals, +xr, -yr, -zr, 0, -1, 0);
		vi = addVertex(vi, vertices, normals, +xr, -yr, +zr, 0, -1, 0);
		vi = addVertex(vi, vertices, normals, -xr, -yr, +zr, 0, -1, 0);
		addQuadIndices(ni, indices);
		ni = vi;
		
		// +y side
		vi = addVertex(vi, vertices, normals, -xr, +yr, +zr, 0, 1, 0);
		vi = addVertex(vi, vertices, normals, +xr, +yr, +zr, 0, 1, 0);
		vi = addVertex(vi, vertices, normals, +xr, +yr, -zr, 0, 1, 0);
		vi = addVertex(vi, vertices, normals, -xr, +yr, -zr, 0, 1, 0);
		addQuadIndices(ni, indices);
		ni = vi;
		
		// -x side
		vi = addVertex(vi, vertices, normals, -xr, -yr, -zr, -1, 0, 0);
		vi = addVertex(vi, vertices, normals, -xr, +yr, -zr, -1, 0, 0);
		vi = addVertex(vi, vertices, normals, -xr, +yr, +zr, -1, 0, 0);
		vi = addVertex(vi, vertices, normals, -xr, -yr, +zr, -1, 0, 0);
		addQuadIndices(ni, indices);
		ni = vi;
				
		// +x side
		vi = addVertex(vi, vertices, normals, +xr, -yr, +zr, 1, 0, 0);
		vi = addVertex(vi, vertices, normals, +xr, +yr, +zr, 1, 0, 0);
		vi = addVertex(vi, vertices, normals, +xr, +yr, -zr, 1, 0, 0);
		vi = addVertex(vi, vertices, normals, +xr, -yr, -zr, 1, 0, 0);
		addQuadIndices(ni, indices);
				
		return new GLShape(GLES10.GL_TRIANGLES, vertices, normals, indices);
	}

	public static GLShape createRing(float r1, float r2, float z, int count) {
		// Vertex coordinates and normals array for vertices
		float[] vertices = new float[3 * (2 * count)]; // Each slice has an r1 and an r2 point, i.e. 2 * count vertices 		
		int vi = 0;
		float[] normals = new float[3 * (2 * count)];
		int ni = 0;
		
		// Initilize for vertices loop
		float x = 1f, y = 0f;
		float angle = PI2 / count;
		float cosa = (float) Math.cos(angle);
		float sina = (float) Math.sin(angle);
		for (int i = 0; i < count; i++) {
			vertices[vi++] = x * (r1);
			vertices[vi++] = y * (r1);
			vertices[vi++] = z;
			vertices[vi++] = x * (r2);
			vertices[vi++] = y * (r2);
			vertices[vi++] = z;
			normals[ni++] = 0;
			normals[ni++] = 0;
			normals[ni++] = 1;
			normals[ni++] = 0;
			normals[ni++] = 0;
			normals[ni++] = 1;
			
			float newx = x * cosa - y * sina;
			float newy = x * sina + y * cosa;
			x = newx;
			y = newy;		
		}

		// Create array of vertices indices to describe triangles which will be used to draw		
		// Each side is made of two triangles
		short[] indices = new short[3 * 2 * count];
		int ii = 0;
		// Slice k has inner vertex 2k and outer vertex 2k + 1. For count = 3, the last quad (i =
		// 4) wraps to 4, 5, 0, 1.
		for (int i = 0; i < 2 * count; i+=2) { // 2 vertices per slice
			indices[ii++] = (short)((i + 0) % (2 * count));
			indices[ii++] = (short)((i + 1) % (2 * count));
			indices[ii++] = (short)((i + 2) % (2 * count));

			indices[ii++] = (short)((i + 1) % (2 * count));
			indices[ii++] = (short)((i + 3) % (2 * count));
			indices[ii++] = (short)((i + 2) % (2 * count));
		}
				
		return new GLShape(GLES10.GL_TRIANGLES, vertices, normals, indices);
	}
	
	static void sweep(float[] loop, float[] normals, int count, float scale, float proc) {
		// TODO: implement
	}
	
	static void extrude(float[] loop, float[] normals, int count, float h) {
		// TODO: implement
	}
	
	static void mesh(float[] loop, float[] normals, float[] mesh) {
		// TODO: implement
	}

	public static GLShape createCylinder(float r1, float r2, float h, int sides, int divisions) {
		if (sides < 4)  throw new IllegalArgumentException("slices < 4");
		if (divisions < 1)  throw new IllegalArgumentException("stacks < 1");
		if (h < 0)  throw new IllegalArgumentException("height < 0");
		if (r1 < 0)  throw new IllegalArgumentException("baseRadius < 0");
		if (r2 < 0)  throw new IllegalArgumentException("topRadius < 0");
		
		// Vertex coordinates and normals array for vertices
		float[] vertices = new float[3 * (sides * (divisions + 1))];
		int vi = 0;
		float[] normals = new float[3 * (sides * (divisions + 1))];
		int ni = 0;
		
		// Initilize for side vertices loop
		float angle = PI2 / sides;
		float cosa = (float) Math.cos(angle);
		float sina = (float) Math.sin(angle);
		float dr = r2 - r1;
		// The side normal is perpendicular to the slant line (dr, h). For r1 = 2, r2 = 1, h = 1: a
		// = sqrt(2), normal = (0.707, 0, 0.707). If r1 == r2 and h == 0 then a is 0 and the
		// normals are NaN.
		float a = (float) Math.sqrt(dr * dr + h * h);
		float nx = h / a, ny = 0, nz = -dr / a;

		for (int d = 0; d <= divisions; d++) {
			float x = 1f, y = 0f;
			float r = r1 + dr * d / divisions;
			float z = h * d / divisions;
						
			for (int i = 0; i < sides; i++) {
				vertices[vi++] = x * r;
				vertices[vi++] = y * r;
				vertices[vi++] = z;
				normals[ni++] = nx;
				normals[ni++] = ny;
				normals[ni++] = nz;
				
				float newx = x * cosa - y * sina;
				float newy = x * sina + y * cosa;
				x = newx;
				y = newy;		
				
				// The normal is turned with the vertex. It is not reset per ring because sides
				// turns bring it back to the start.
				newx = nx * cosa - ny * sina;
				newy = nx * sina + ny * cosa;				
				nx = newx;
				ny = newy;
			}			
		}

		// Create array of vertices indices to describe triangles which will be used to draw		
		// Each side is made of two triangles
		int shortItems = 3 * 2 * sides * divisions;
		// Ring d starts at vertex d * sides, and the modulo joins the last column to column 0.
		// Indices are cast to short, so the vertex count must stay within 65535.
		short[] indices = new short[shortItems];
		int ii = 0;
		for (int d = 0; d < divisions; d++) {
			for (int i = 0; i < sides; i++) {
				int lower = (d + 0) * sides + i;
				int lowerNext = (d + 0) * sides + (i + 1) % sides;
				int upper = (d + 1) * sides + (i + 0);
				int upperNext = (d + 1) * sides + (i + 1) % sides;
				indices[ii++] = (short) (lower);
				indices[ii++] = (short) (lowerNext);
				indices[ii++] = (short) (upper);

				indices[ii++] = (short) (upper);
				indices[ii++] = (short) (lowerNext);
				indices[ii++] = (short) (upperNext);				
			}
		}
						
		return new GLShape(GLES10.GL_TRIANGLES, vertices, normals, indices);
	}
	
	public static GLShape createSphere(float r, int sides, int slices) {
		if (sides < 4)  throw new IllegalArgumentException("slices < 4");
		if (slices < 2)  throw new IllegalArgumentException("stacks < 2");
		if (r < 0)  throw new IllegalArgumentException("radius < 0");

		// Vertex coordinates and normals array for vertices
		float[] vertices = new float[3 * (2 + sides * (slices - 1))];
		int vi = 0;
		float[] normals = new float[3 * (2 + sides * (slices - 1))];
		int ni = 0;

		// Initilize for side vertices loop
		float u = 0, v = 0, w = -1; // Start from (0, 0, -1)
		float sliceAngle = PI / slices;
		float cosSlice = (float) Math.cos(sliceAngle);
		float sinSlice = (float) Math.sin(sliceAngle);
		float sideAngle = PI2 / sides;
		float cosSide = (float) Math.cos(sideAngle);
		float sinSide = (float) Math.sin(sideAngle);
		// Starts at pole (0, 0, -1) and turns by PI / slices per step, so t = slices ends at the
		// opposite pole. Poles get one vertex each and inner rows get sides vertices: sides = 4,
		// slices = 3 gives 2 + 4 * 2 = 10 vertices.
		for (int t = 0; t <= slices; t++) {
			if ((t > 0) && (t < slices)) {
				// Turning sides times by 2 * PI / sides brings (u, v) back to where it started, up
				// to rounding, before the next slice turn.
				for (int s = 0; s < sides; s++) {
					// Normalized on surface, so multiply by r
					vertices[vi++] = u * r;
					vertices[vi++] = v * r;
					vertices[vi++] = w * r;
					normals[ni++] = u;
					normals[ni++] = v;
					normals[ni++] = w;
					
					// Rotate U, V around w 
					float newu = u * cosSide - v * sinSide;
					float newv = u * sinSide + v * cosSide;			
					u = newu;
					v = newv;
				}	
			} else {
				vertices[vi++] = u * r;
				vertices[vi++] = v * r;
				vertices[vi++] = w * r;
				normals[ni++] = u;
				normals[ni++] = v;
				normals[ni++] = w;
			}
			
			// Rotate U, W around v
			float newu = u * cosSlice - w * sinSlice;
			float neww = u * sinSlice + w * cosSlice;
			u = newu;
			w = neww;
		}
		
		// Create array of vertices indices to describe triangles which will be used to draw		
		// Each side is made of two triangles
		int shortItems = 3 * 2 * sides * slices;
		short[] indices = new short[shortItems];
		int ii = 0;
		// Rings sit at 1 + k * sides for k = 0 .. slices - 2, so row t joins ring t - 1 to ring t.
		// Pole rows add one triangle per side instead of two, so the last 6 * sides entries keep
		// the value 0 and are drawn as zero-area triangles, since render draws every slot.
		for (int t = 0; t < slices; t++) {
			for (int s = 0; s < sides; s++) {
				int lower = 1 + (t - 1) * sides + s; 	// +1 skips the single first pole vertex
				int lowerNext = 1 + (t - 1) * sides + (s + 1) % sides;
				int upper = 1 + t * sides + s;
				int upperNext = 1 + t * sides + (s + 1) % sides;

				if (t == 0) {
					// First pole - one triangle per side
					indices[ii++] = (short) upper;
					indices[ii++] = 0;
					indices[ii++] = (short) upperNext;
					continue;
				} else if (t == (slices - 1)) {
					// Last pole - one triangle per side
					indices[ii++] = (short) lower;
					indices[ii++] = (short) lowerNext;
					// The second pole is the last vertex. With slices = 2 this row is reached at t
					// = 1 and uses ring 0.
					indices[ii++] = (short) (vertices.length / 3 - 1);
					continue;
				} 

				// Two triangles per cell	
				indices[ii++] = (short) lower;
				indices[ii++] = (short) lowerNext;
				indices[ii++] = (short) upper;

				indices[ii++] = (short) upper;
				indices[ii++] = (short) lowerNext;
				indices[ii++] = (short) upperNext;
			}
		}
						
		return new GLShape(GLES10.GL_TRIANGLES, vertices, normals, indices);
	}

	/** Transform shape
	 * @param mx transformation matrix
	 */
	public void transform(Matrix4f mx) {
		// Needs a normal buffer the same size as the vertex buffer. Shapes from createLines and
		// createLine have none. Matrix4f applies translation to points only. Normals get the 3x3
		// part and are not renormalized.
		int size = m_VertexBuffer.limit();
		float[] vertices = new float[size];
		float[] normals = new float[size];
		m_VertexBuffer.rewind();
		m_NormalBuffer.rewind();
		m_VertexBuffer.get(vertices);
		m_NormalBuffer.get(normals);
		
		Point3f v = new Point3f();
		Vector3f n = new Vector3f();
		
		for (int i = 0; i < size; i+=3) {
			// Transform vertices
			v.x = vertices[i + 0];			
			v.y = vertices[i + 1];
			v.z = vertices[i + 2];
			n.x = normals[i + 0];			
			n.y = normals[i + 1];
			n.z = normals[i + 2];
			
			mx.transform(v);
			mx.transform(n);

			vertices[i + 0] = v.x;
			vertices[i + 1] = v.y;
			vertices[i + 2] = v.z;
			normals[i + 0] = n.x;
			normals[i + 1] = n.y;
			normals[i + 2] = n.z;
		}
		
		// Update buffers
		m_VertexBuffer.rewind();
		m_VertexBuffer.put(vertices);
		m_NormalBuffer.rewind();
		m_NormalBuffer.put(normals);
	}
	
	/**
	 * Render shape
	 * @param gl
	 */
	public void render(GL gl) {
		// Buffers can be used by other shapes
		m_VertexBuffer.rewind();
		if (m_NormalBuffer != null) m_NormalBuffer.rewind();
		if (m_IndexBuffer != null) m_IndexBuffer.rewind();

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// glVertexPointer reads from the buffer position, so the rewinds above must come first.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_VertexBuffer);

		if (m_NormalBuffer != null) {
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, m_NormalBuffer);
		}
		
		if (m_IndexBuffer != null) {
			// Draws every index up to limit, including slots that were never filled.
			gl.glDrawElements(m_Type, m_IndexBuffer.limit(), GL10.GL_UNSIGNED_SHORT, m_IndexBuffer);
		} else {
			// Without indices, the vertex count is floats / 3.
			gl.glDrawArrays(m_Type, 0, m_VertexBuffer.limit() / 3);
		}

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		// Also disabled when no normals were set, so the normal array never stays enabled after
		// this call.
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
	}

	/**
	 * A strip needs only a multiple of 3 floats, with at least 2 vertices.
	 */
	public static GLShape createLine(float[] xyz) {
		int count = xyz.length;
		if (count < 6) {
			throw new IllegalArgumentException("At least two vertixes required");
		}
		if (count % 3 != 0) {
			throw new IllegalArgumentException("Number of vertex is not a multiple of 3");
		}
					
		ByteBuffer vbb = ByteBuffer.allocateDirect(4 * count);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer linesBuffer = vbb.asFloatBuffer();
		linesBuffer.rewind();
		linesBuffer.put(xyz);
		linesBuffer.rewind();
		
		return new GLShape(GLES10.GL_LINE_STRIP, linesBuffer, null, null);
	}
	
	public static GLShape createPoint(final double x, final double y, final double z, final Color c, double size) {
		// size is used as the disk radius
		final GLShape shape = createDisk((float)size, 16);
		
		// The returned shape has null buffers. It works only because render is overridden to draw
		// the captured 16-segment disk, so transform must not be called on it.
		return new GLShape(0, (FloatBuffer)null, (FloatBuffer)null, (ShortBuffer)null) {
			@Override
			public void render(GL gl) {
				gl.glPushMatrix();
				// Color channels 0..255 map to 0..1. push and pop save the matrix only, so this
				// color stays current after render.
				gl.glColor3f((float)(c.getRed() / 255.), (float)(c.getGreen() / 255.), (float)(c.getBlue() / 255.));
				gl.glTranslatef((float)x, (float)y, (float)z);
				shape.render(gl);
				gl.glPopMatrix();
			}
		};
	}
};
