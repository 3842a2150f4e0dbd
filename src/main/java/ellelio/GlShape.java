/*
 * Builds indexed or plain vertex meshes for fixed-function OpenGL and draws them through
 * client-side vertex arrays. Static factories compute lines, fans, disks, cylinders, spheres and
 * flat capped strokes into float and short arrays. The array constructor copies those arrays into
 * direct native-order NIO buffers held in the instance. render() binds the buffers, with an
 * optional colour, and issues glDrawElements when indices exist, otherwise glDrawArrays.
 * transform() rewrites the vertex and normal buffers in place, so it changes every later draw of
 * the same instance.
 */
package ellelio;

import com.jogamp.opengl.GL2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Easy shape management for OpenGL.
 */
public class GlShape {

	/**
	 * Create the shape from vector data.
	 *
	 * @param type         OpenGL shape type
	 * @param vertexBuffer vertex data
	 * @param normalBuffer normal data
	 * @param indexBuffer  index data
	 */
	public GlShape(int type, FloatBuffer vertexBuffer,
			FloatBuffer normalBuffer, ShortBuffer indexBuffer) {
		// Keeps references to the caller's buffers without copying them, so later writes through
		// either reference, including transform(), change what is drawn.
		m_Type = type;
        m_VertexBuffer = vertexBuffer;
        m_NormalBuffer = normalBuffer;
        m_IndexBuffer = indexBuffer;
	}

    private GlShape() {
    }

	/**
	 * All buffers stay null, so render() returns at once and the shape draws nothing; m_Type keeps
	 * its default of 0.
	 */
	public static GlShape createNullShape() {
        return new GlShape();
    }

	/**
	 * The Color constructor is package-private, so code outside this package gets colours through
	 * this factory.
	 */
	public static Color Color(float r, float g, float b) {
		return new Color(r, g, b);
	}

	/**
	 * Returns this so colour setting can be chained onto a factory call.
	 */
	public GlShape setColor(float r, float g, float b) {
        m_Color = new Color(r, g, b);
        return this;
	}
	public GlShape setColor(Color color) {
		m_Color = color;
		return this;
	}

	/**
	 * Create the shape from Java data.
	 *
	 * @param type    OpenGL shape type
	 * @param vertex  vertex data
	 * @param normals normal data
	 * @param indices index data
	 */
	public GlShape(int type, float[] vertex,
			float[] normals, short[] indices) {
		// Each float takes 4 bytes and each short 2, which is why the allocations multiply the
		// array lengths by 4 and 2.
		m_Type = type;

		// Setup vertex data for OpenGL
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertex.length * 4);
        // The GL pointer calls read the buffer memory directly, so each buffer is direct and uses
        // the platform's byte order.
        vbb.order(ByteOrder.nativeOrder());
		m_VertexBuffer = vbb.asFloatBuffer();
        m_VertexBuffer.rewind();
        // put leaves the position at the end; this works because render() rewinds every buffer
        // before binding it.
        m_VertexBuffer.put(vertex);
		
		// Setup normal data
		ByteBuffer vnn = ByteBuffer.allocateDirect(normals.length * 4);
        vnn.order(ByteOrder.nativeOrder());
		m_NormalBuffer = vnn.asFloatBuffer();
        m_NormalBuffer.rewind();
        m_NormalBuffer.put(normals);
		
		// Setup index data
		ByteBuffer vii = ByteBuffer.allocateDirect(indices.length * 2);
        vii.order(ByteOrder.nativeOrder());
		m_IndexBuffer = vii.asShortBuffer();
        m_IndexBuffer.rewind();
        m_IndexBuffer.put(indices);
	}

//region Shape Creation

	/**
	 * Create an Opengl line shape
	 *
	 * @param p List of coordinates. Every two points (x, y, z, x, y, z) define one line.
	 * @return Line shape
	 */
	public static GlShape createLines(float[] p) {
		// Requires whole segments of two xyz points. For example, 12 floats give 4 vertices and 2
		// separate segments, while 9 floats are rejected because 9 % 6 != 0.
		int size = p.length;
		if (size < 6)
			throw new IllegalArgumentException("At least two vertixes required");
		if (size % (2 * 3) != 0)
			throw new IllegalArgumentException("Even number of vertexes required");

		// Setup vertex buffer
		ByteBuffer vbb = ByteBuffer.allocateDirect(size * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.rewind();
		vertexBuffer.put(p);
		vertexBuffer.rewind();
		return new GlShape(GL2.GL_LINES, vertexBuffer, null, null);
	}

	/**
	 * Every vertex gets the same normal, and the fan pivots on points[0]. Fewer than 3 points are
	 * rejected.
	 */
	public static GlShape createPolygon(Vector3f vertexNormal, Vector3f... points) {
		int size = points.length;
		if (size < 3)
			throw new IllegalArgumentException("At least two vertixes required");

		// Setup vertex buffer
		ByteBuffer vbb = ByteBuffer.allocateDirect(3 * size * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = vbb.asFloatBuffer();

		ByteBuffer nvv = ByteBuffer.allocateDirect(3 * size * 4);
		nvv.order(ByteOrder.nativeOrder());
		FloatBuffer normalBuffer = nvv.asFloatBuffer();

		vertexBuffer.rewind();
		for (int i = 0; i < size; i++) {
			vertexBuffer.put(points[i].x);
			vertexBuffer.put(points[i].y);
			vertexBuffer.put(points[i].z);

			normalBuffer.put(vertexNormal.x);
			normalBuffer.put(vertexNormal.y);
			normalBuffer.put(vertexNormal.z);
		}
		normalBuffer.rewind();

		// Index buffer
		ByteBuffer vbi = ByteBuffer.allocateDirect(size * 2);
		vbi.order(ByteOrder.nativeOrder());
		ShortBuffer indexBuffer = vbi.asShortBuffer();
		// Indices 0..n-1 in order make the fan draw triangles (0,1,2), (0,2,3), and so on.
		for (int i = 0; i < size; i++) {
			indexBuffer.put((short) i);
		}

		indexBuffer.rewind();

		return new GlShape(GL2.GL_TRIANGLE_FAN,
						   vertexBuffer,
						   normalBuffer,
						   indexBuffer);
	}

	/**
	 * Create an Opengl line shape
	 *
	 * @param p List of points. Every two points define one line.
	 * @return Line shape
	 */
	public static GlShape createLines(Vector3f... p) {
		// Unlike the float[] overload, this one does no count checks. With no normals or indices,
		// render() draws limit/3 vertices with glDrawArrays.
		ByteBuffer vbb = ByteBuffer.allocateDirect(p.length * 3 * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = vbb.asFloatBuffer();

		vertexBuffer.rewind();
		for (Vector3f vec3f : p) {
			vertexBuffer.put(vec3f.x);
			vertexBuffer.put(vec3f.y);
			vertexBuffer.put(vec3f.z);
		}
		return new GlShape(GL2.GL_LINES, vertexBuffer, null, null);
	}

	/**
	 * Create a disk.
	 *
	 * @param radius radius of disk.
	 * @param slices number of disk subdivisions.
	 * @return drawable shape
	 */
	public static GlShape createDisk(float radius, int slices) {
		// Layout: slices rim vertices at indices 0..slices-1, then the centre at index slices,
		// which is why there is room for slices+1 xyz triples.
		float[] vertex = new float[3 * (slices + 1)];
		int index = 0;
		float[] normal = new float[3 * (slices + 1)];
		int normals = 0;

		float x = 1;
		float y = 0;
		// Each rim point is made by rotating the previous (x, y) by u = 2π/slices with a fixed
		// cos/sin pair. This avoids calling trig functions per vertex.
		float u = PI2 / slices;
		float c = (float) Math.cos(u);
		float s = (float) Math.sin(u);

		// Compute the rim vertices
		for (int i = 0; i < slices; i++) {
			// Set a vertex
			vertex[index++] = x * radius;
			vertex[index++] = y * radius;
			vertex[index++] = 0;
			// Set a normal
			normal[normals++] = 0;
			normal[normals++] = 0;
			normal[normals++] = 1;
			// rotate fwd
			float tmp = c * x - s * y;
			y = s * x + c * y;
			x = tmp;
		}
		// The centre vertex goes last, at index slices, which the triangle loop uses as its third
		// corner.
		vertex[index++] = 0;
		vertex[index++] = 0;
		vertex[index++] = 0;

		normal[normals++] = 0;
		normal[normals++] = 0;
		normal[normals++] = 1;

		// Compute indexes as triangles around the center vertex
		short[] indices = new short[slices * 3];
		int ii = 0;
		for (int i = 0; i < slices; i++) {
			// The modulo wraps the last triangle back to vertex 0. With slices=4 the triangles are
			// (0,1,4), (1,2,4), (2,3,4), (3,0,4). Rim i, then rim i+1, then the centre winds
			// counter-clockwise seen from +Z, matching the normal.
			indices[ii++] = (short) i;
			indices[ii++] = (short) ((i + 1) % slices);
			indices[ii++] = (short) slices;
		}
		return new GlShape(GL2.GL_TRIANGLES, vertex, normal, indices);
	}

	/**
	 * Create a disk around a given center.
	 *
	 * @param c      center of disk.
	 * @param radius radius of disk.
	 * @param slices number of disk subdivisions.
	 * @return drawable shape
	 */
	public static GlShape createDisk(Vector3f c, float radius, int slices) {
		// Same layout and indices as the other disk, but every rim point is offset by c and the
		// disk lies in the plane z = c.z; normals stay +Z.
		float[] vertex = new float[3 * (slices + 1)];
		int index = 0;
		float[] normal = new float[3 * (slices + 1)];
		int normals = 0;

		float x = 1;
		float y = 0;
		float u = PI2 / slices;
		float cos = (float) Math.cos(u);
		float sin = (float) Math.sin(u);

		// Compute the rim vertices
		for (int i = 0; i < slices; i++) {
			// Set a vertex
			vertex[index++] = x * radius + c.x;
			vertex[index++] = y * radius + c.y;
			vertex[index++] = c.z;
			// Set a normal
			normal[normals++] = 0;
			normal[normals++] = 0;
			normal[normals++] = 1;
			// rotate fwd
			float tmp = cos * x - sin * y;
			y = sin * x + cos * y;
			x = tmp;
		}
		vertex[index++] = c.x;
		vertex[index++] = c.y;
		vertex[index++] = c.z;

		normal[normals++] = 0;
		normal[normals++] = 0;
		normal[normals++] = 1;

		// Compute indexes as triangles around the center vertex
		short[] indices = new short[slices * 3];
		int ii = 0;
		for (int i = 0; i < slices; i++) {
			indices[ii++] = (short) i;
			indices[ii++] = (short) ((i + 1) % slices);
			indices[ii++] = (short) slices;
		}
		return new GlShape(GL2.GL_TRIANGLES, vertex, normal, indices);
	}

	public static GlShape createCylinder( float baseRadius, float topRadius, float height, int slices, int stacks ) {

		// Only the side surface is built and both ends stay open, so at least 4 slices and 1 stack
		// are required.
		if (slices < 4)  throw new IllegalArgumentException("slices < 4");
		if (stacks   < 1) throw new IllegalArgumentException("stacks < 1");
		if (height   < 0) throw new IllegalArgumentException("height < 0");
		if (baseRadius    < 0) throw new IllegalArgumentException("baseRadius < 0");
		if (topRadius    < 0) throw new IllegalArgumentException("topRadius < 0");

        float x, y, z, r;
        float nx, ny, nz;
        float dr, dz, s, c;

		// Rings run from bottom to top, with slices vertices each. Ring s1 starts at vertex
		// s1*slices, giving slices*(stacks+1) vertices.
		int nVertices = slices * (stacks + 1);
		float[] vertexArray = new float[3*nVertices];
		int iv = 0;
		float[] normalArray = new float[3*nVertices];
		int in = 0;

		float u = PI2 / (float)slices; s = (float) Math.sin(u); c = (float) Math.cos(u);

		// Compute normal
		dr = topRadius - baseRadius;
		dz = height;
		// The side normal is the slope direction (dz, -dr) normalised. With baseRadius 1,
		// topRadius 0 and height 1 it is (0.707, 0, 0.707), tilted up like a cone.
		u = (float) Math.sqrt(dr*dr + dz*dz);
		nx = dz/u;
		nz = -dr/u;
		ny = 0;

		for (int s1 = 0; s1 <= stacks; s1++) {
			r = baseRadius + (topRadius - baseRadius) * (float)s1/(float)stacks;
			z = (height * s1/(float)stacks);

			// x and y restart at (1, 0) for each ring. The normal is not reset: after slices
			// rotations of 2π/slices it is back near its start.
			x = 1; y = 0;
			// Compute a single slice
			for (int i = 0; i < slices; i++) {
				vertexArray[iv++] = x*r;
				vertexArray[iv++] = y*r;
				vertexArray[iv++] = z;
				normalArray[in++] = nx;
				normalArray[in++] = ny;
				normalArray[in++] = nz;

				// rotate around Z
				u = c*x - s*y; y = s*x + c*y; x = u;
				// rotate normal around Z
				u = c*nx - s*ny; ny = s*nx + c*ny; nx = u;
			}
		}
		// Compute triangulation of vertices
		short[] indexArray = new short[3 * (2 * slices * stacks)];
		int it = 0;
		int vertexIndex1, vertexIndex2, vertexIndex3, vertexIndex4;

		// Compute strips
		for (int s1 = 0; s1 < stacks; s1++) {
			for (int i = 0; i < slices; i++) {
				// For slices=4 and s1=0, i=3: 1=3, 2=0 (wrapped), 3=7, 4=4. That gives triangles
				// (3,0,7) and (7,0,4) across the seam.
				vertexIndex1 = s1 * slices + i;
				vertexIndex2 = s1 * slices + ((i+1) % slices);
				vertexIndex3 = (s1+1)*slices + i;
				vertexIndex4 = (s1+1)*slices + ((i+1) % slices);

				// First triangle
				indexArray[it++] = (short) vertexIndex1;
				indexArray[it++] = (short) vertexIndex2;
				indexArray[it++] = (short) vertexIndex3;

				// Second triangle
				indexArray[it++] = (short) vertexIndex3;
				indexArray[it++] = (short) vertexIndex2;
				indexArray[it++] = (short) vertexIndex4;
			}
		}

		return new GlShape(GL2.GL_TRIANGLES, vertexArray, normalArray, indexArray);
    }



    public static GlShape createSphere(float radius, int slices, int stacks) {

           if (slices < 4)  throw new IllegalArgumentException("slices < 4");
           if (stacks < 2) throw new IllegalArgumentException("stacks < 2");
           if (radius < 0) throw new IllegalArgumentException("radius < 0");

           float nx,ny,x,y,z,s,c,u;

           // Each of the stacks-1 inner rings has slices vertices, plus one pole at each end. For
           // example, slices=4 and stacks=2 give 6 vertices.
           int nVertices = slices * (stacks - 1) + 2;
           int sliceIndex1, sliceIndex2, stackOffset1, stackOffset2;

           float[] vertexArray = new float[3 * nVertices];
           int iv = 0;
           float[] normalArray = new float[3 * nVertices];
           int in = 0;

           // u is the latitude step from pole to pole, π/stacks. c and s rotate the current point
           // about Y by that step.
           u = (float) Math.PI / (float) stacks; s = (float) Math.sin(u); c = (float) Math.cos(u);

		// Initialize the vertices
		x = 0;
		y = 0;
		z = -1;
		for (int i= 0; i <= stacks; i++){
			if (i > 0 && i < stacks) {
				// Inside the ring loop, nx and ny hold cos and sin of the longitude step, not a
				// normal. After slices steps, (x, y) returns near its start, so the Y rotation
				// below continues from longitude 0.
				u = PI2 / (float) slices; ny = (float) Math.sin(u); nx = (float) Math.cos(u);

				// Add a new ring of vertices
				for (int vi = 0; vi < slices; vi++) {
					vertexArray[iv++] = x*radius;
					vertexArray[iv++] = y*radius;
					vertexArray[iv++] = z*radius;
					normalArray[in++] = x;
					normalArray[in++] = y;
					normalArray[in++] = z;

					// rotate around Z
					u = nx*x - ny*y;
					y = ny*x + nx*y;
					x = u;
				}
			} else {
				// Add a single vertex..
				vertexArray[iv++] = x*radius;
				vertexArray[iv++] = y*radius;
				vertexArray[iv++] = z*radius;
				normalArray[in++] = x;
				normalArray[in++] = y;
				normalArray[in++] = z;
			}

			// Rotate around Y
			u = c*x - s*z;
			z = s*x + c*z;
			x = u;
		}

		short[] indexArray = new short[3 * (2 * slices * stacks)];
		int it = 0;
		for (int s1 = 0; s1 < stacks; s1++) {
			for (int i = 0; i < slices; i++) {
				// Ring k starts at vertex 1+(k-1)*slices. The sliceIndex values address the ring
				// below the band (ring s1) and the stackOffset values the ring above it (ring
				// s1+1). For s1 = 0 only the stackOffset values are used.
				sliceIndex1 = 1 + (s1 - 1) * slices + i;
				sliceIndex2 = 1 + (s1 - 1) * slices + ((i+1) % slices);
				stackOffset1 = 1 +  s1      * slices + i;
				stackOffset2 = 1 +  s1      * slices + ((i+1) % slices);

				if (s1 == 0) {
					// First cap: one triangle to the first pole
					indexArray[it++] = (short) stackOffset1;
					indexArray[it++] = (short) 0;
					indexArray[it++] = (short) stackOffset2;
				}
				else if (s1 == stacks - 1) {
					// Last cap: one triangle to the last pole
					indexArray[it++] = (short) sliceIndex1;
					indexArray[it++] = (short) sliceIndex2;
					// The top pole is the last vertex written, so it sits at nVertices-1.
					indexArray[it++] = (short) (nVertices - 1);
				} else {
					// Compute two triangles
					// First triangle, in order to ccw faces
					indexArray[it++] = (short) sliceIndex1;
					indexArray[it++] = (short) sliceIndex2;
					indexArray[it++] = (short) stackOffset1;

					// Second triangle
					indexArray[it++] = (short) stackOffset1;
					indexArray[it++] = (short) sliceIndex2;
					indexArray[it++] = (short) stackOffset2;
				}
			}
		}
		return new GlShape(GL2.GL_TRIANGLES, vertexArray, normalArray, indexArray);
	}

	public static GlShape createCappedLine(Vector3f p1, Vector3f p2, float capSize, int slice) {
		// Only the x and y of dir are used afterwards; all generated z values are 0.
		Vector3f dir = new Vector3f(p2);
		dir.sub(p1);
		dir.normalize();

		float[] vertex = new float[3 * (slice + 1 + 2)];
		int index = 0;
		float[] normal = new float[3 * (slice + 1 +2)];
		int normals = 0;
		// Vertex 0 is the midpoint of the two ends and is the shared corner of every triangle.
		vertex[index++] = (p1.x + p2.x) * 0.5f;
		vertex[index++] = (p1.y + p2.y) * 0.5f;
		vertex[index++] = 0;
		normal[normals++] = 0;
		normal[normals++] = 0;
		normal[normals++] = 1;

		// (dir.y, -dir.x) is the direction rotated a quarter turn clockwise in the XY plane, and
		// it starts the first half-circle.
		float x = dir.y;
		float y = -dir.x;

		float u = PI2 / slice;
		float c = (float) Math.cos(u);
		float s = (float) Math.sin(u);

		// Compute the outline, half a circle around each end point
		for (int i = 0; i < slice + 2; i++) {
			// Set a vertex
			if (i > slice / 2) {
				vertex[index++] = x * capSize + p1.x;
				vertex[index++] = y * capSize + p1.y;
			} else {
				vertex[index++] = x * capSize + p2.x;
				vertex[index++] = y * capSize + p2.y;
			}

			vertex[index++] = 0;
			// Set a normal
			normal[normals++] = 0;
			normal[normals++] = 0;
			normal[normals++] = 1;
			// rotate fwd
			if (i != slice / 2) {
				float tmp = c * x - s * y;
				y = s * x + c * y;
				x = tmp;
			}
		}
		// Compute indexes as triangles around the center vertex
		short[] indices = new short[3 * (slice + 2)];
		int ii = 0;
		// Fan triangles (a, a+1, 0) over outline vertices 1..slice+2. The wrap sends b back to 1,
		// so the last triangle closes the outline.
		for (int i = 0; i < slice + 2; i++) {
			int a = i + 1;
			int b = a + 1;
			if (b > (slice + 2))
				b -= (slice + 2);
			indices[ii++] = (short) a;
			indices[ii++] = (short) b;
			indices[ii++] = 0;
		}
		return new GlShape(GL2.GL_TRIANGLES, vertex, normal, indices);
	}

	public static GlShape createCappedArc(Vector2f origin, Vector2f normal2D, int capSteps, int arcSteps, float degree, float radius) {
		// Layout: centre of the first cap, caps+1 cap points, two points per arc step, caps-1
		// points of the second cap, then its centre. capSteps=8 and arcSteps=2 give caps=4 and 14
		// vertices.
		int caps = capSteps / 2;
		int numVertices = 2 * (caps + 1 + 1) + 2 * (arcSteps - 1);
		float[] vertex = new float[3 * numVertices];
		int index = 0;
		float[] normal = new float[3 * numVertices];
		int normals = 0;
		// offs runs from origin to normal2D, so the stroke follows a circle about origin with
		// radius |offs|. r is the half-width vector of length radius, pointing along offs.
		Vector2f offs = new Vector2f(normal2D);
		offs.sub(origin);

		Vector2f r = new Vector2f(normal2D);
		r.sub(origin);
		r.normalize();
		r.mul(radius);

		// Negative angles make the cap steps rotate clockwise, 360/capSteps degrees each. caps
		// steps therefore sweep half a circle.
		float u = PI2 / capSteps;
		float c = (float) Math.cos(-u);
		float s = (float) Math.sin(-u);

		if (degree < 0) {
			r.x = -r.x;
			r.y = -r.y;
		}
		// Vertex 0 is the first cap's centre and the shared corner of its fan.
		vertex[index++] = (offs.x + origin.x);
		vertex[index++] = (offs.y + origin.y);
		vertex[index++] = 0;

		// Compute the first cap
		for (int i = 0; i < caps; i++) {
			// Set a vertex
			vertex[index++] = (offs.x + r.x + origin.x);
			vertex[index++] = (offs.y + r.y + origin.y);
			vertex[index++] = 0;
			// rotate fwd
			float tmp = c * r.x - s * r.y;
			r.y = s * r.x + c * r.y;
			r.x = tmp;
		}

		// After caps rotations, r has turned half a circle. This point, which equals offs minus
		// the starting r, closes the first cap and starts the arc strip.
		vertex[index++] = (offs.x + r.x + origin.x);
		vertex[index++] = (offs.y + r.y + origin.y);
		vertex[index++] = 0;

		// Each arc step turns both offs and r counter-clockwise about origin by degree/arcSteps.
		// With degree=90 and arcSteps=2 that is 45°.
		float du = (float) (Math.toRadians(degree) / arcSteps);
		float dc = (float) Math.cos(du);
		float ds = (float) Math.sin(du);
		for (int i = 0; i < arcSteps; i++) {
			// rotate fwd
			float tmp = dc * r.x - ds * r.y;
			r.y = ds * r.x + dc * r.y;
			r.x = tmp;
			tmp = dc * offs.x - ds * offs.y;
			offs.y = ds * offs.x + dc * offs.y;
			offs.x = tmp;

			// Each step adds a pair: offs-r, then offs+r, on opposite edges of the stroke. The
			// strip indices rely on this order.
			vertex[index++] = (offs.x - r.x + origin.x);
			vertex[index++] = (offs.y - r.y + origin.y);
			vertex[index++] = 0;

			vertex[index++] = (offs.x + r.x + origin.x);
			vertex[index++] = (offs.y + r.y + origin.y);
			vertex[index++] = 0;
		}

		// caps-1 more clockwise steps trace the second cap; its first point is the last pair's
		// offs+r.
		for (int i = 0; i < caps - 1; i++) {
			// rotate fwd
			float tmp = c * r.x - s * r.y;
			r.y = s * r.x + c * r.y;
			r.x = tmp;

			vertex[index++] = (offs.x + r.x + origin.x);
			vertex[index++] = (offs.y + r.y + origin.y);
			vertex[index++] = 0;
		}

		// The second cap's centre is the final vertex, so the last fan uses index numVertices-1.
		vertex[index++] = (offs.x + origin.x);
		vertex[index++] = (offs.y + origin.y);
		vertex[index++] = 0;

		// capSteps cap triangles in total (caps per cap), plus two per arc step. The example gives
		// 3*(8+4) = 36 indices.
		int numIndices = 3 * (capSteps + 2 * arcSteps);
		short[] indices = new short[numIndices];
		int ii = 0;

		for (int i = 0; i < caps; i++) {
			indices[ii++] = 0;
			indices[ii++] = (short) (i + 1);
			indices[ii++] = (short) (i + 2);
		}

		// offset starts on the last first-cap vertex and a on the first cap point, the stroke edge
		// on the side opposite offset. For step 0 with caps=4 this gives triangles (7,6,5) and
		// (5,6,1). Each step then moves offset by one vertex pair.
		int offset = caps + 1;
		int a = 1;
		for (int i = 0; i < arcSteps; i++) {
			indices[ii++] = (short) (offset + 2);
			indices[ii++] = (short) (offset + 1);
			indices[ii++] = (short) (offset + 0);

			indices[ii++] = (short) (offset + 0);
			indices[ii++] = (short) (offset + 1);
			indices[ii++] = (short) a;
			a = offset + 1;
			offset += 2;
		}

		// offset0 is the last pair's offs-r vertex. It closes the second cap's fan, whose shared
		// corner is its centre.
		int offset0 = offset - 1;
		for (int i = 0; i < caps; i++) {
			indices[ii++] = (short) offset;
			indices[ii++] = (short) (i >= caps - 1 ? offset0 : offset + 1);
			indices[ii++] = (short) (numVertices - 1);
			offset++;
		}

		// Every vertex lies in the z=0 plane, so every normal is set to +Z at the end.
		while(normals < normal.length) {
			normal[normals++] = 0;
			normal[normals++] = 0;
			normal[normals++] = 1;
		}

		return new GlShape(GL2.GL_TRIANGLES, vertex, normal, indices);
	}

//endregion

	public static void main(String... args) {
		// Builds a 90° arc with 8 cap steps and discards the result. Only arithmetic and buffer
		// allocation run, so no GL context is needed.
		createCappedArc(new Vector2f(0), new Vector2f(5,5), 8, 2, 90, 1);
	}

    static void sweep(float[] vertices, float[] normals, int nSegments, float width, float zMin) {
    }

    static void extrude(float[] vertices, float[] normals, int nSegments, float yMin) {
    }

    static void mesh(float[] vertices, float[] normals, float[] parameters) {
    }

	//region Misc
	public void transform(Matrix4f matrix) {
		// Needs a normal buffer holding at least as many floats as the vertex buffer, because both
		// are read with the vertex buffer's limit.
		int size = m_VertexBuffer.limit();
		float[] vertex = new float[size];
		float[] normal = new float[size];

		m_VertexBuffer.rewind();
		m_NormalBuffer.rewind();
		m_VertexBuffer.get(vertex);
		m_NormalBuffer.get(normal);
		for (int i = 0; i < size; i+=3) {
			Vector3f vi = new Vector3f(vertex[i+0], vertex[i+1],  vertex[i+2]);
			Vector3f ni = new Vector3f(normal[i+0], normal[i+1],  normal[i+2]);
			vi.x = vertex[i+0];
			vi.y = vertex[i+1];
			vi.z = vertex[i+2];
			ni.x = normal[i+0];
			ni.y = normal[i+1];
			ni.z = normal[i+2];

			// transformPosition applies translation (w = 1). transformDirection uses only the 3x3
			// part, so normals are not moved by translation.
			matrix.transformPosition(vi, vi);
			matrix.transformDirection(ni, ni);

			vertex[i+0] = vi.x;
			vertex[i+1] = vi.y;
			vertex[i+2] = vi.z;
			normal[i+0] = ni.x;
			normal[i+1] = ni.y;
			normal[i+2] = ni.z;
		}

		// Writes back into the existing buffers, so every holder of these buffers sees the new
		// coordinates.
		m_VertexBuffer.rewind();
		m_VertexBuffer.put(vertex);
		m_NormalBuffer.rewind();
		m_NormalBuffer.put(normal);
	}

	/**
     * Render the shape.
     */
    public void render(GL2 gl) {
		// Nothing to draw without vertices
		if (m_VertexBuffer == null)
			return;
		// The pointer calls take data from the buffer's current position, so every buffer is
		// rewound first.
		m_VertexBuffer.rewind();
		if (m_NormalBuffer != null)
			m_NormalBuffer.rewind();
		if (m_IndexBuffer != null)
			m_IndexBuffer.rewind();

		// Without a colour, whatever colour is current in GL is used.
		if (m_Color != null)
			gl.glColor3f(m_Color.x, m_Color.y, m_Color.z);

		// Enable vertex data
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		// Point to vertex data
		gl.glVertexPointer(3, GL2.GL_FLOAT, 0, m_VertexBuffer);
		if (m_NormalBuffer != null) {
			gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
			gl.glNormalPointer(GL2.GL_FLOAT,  0, m_NormalBuffer);
		}

		// Draw the shape
		if (m_IndexBuffer != null) {
			// The count is the full index limit. Without indices, the vertex count is floats/3,
			// e.g. 12 floats give 4 vertices.
			gl.glDrawElements(m_Type, m_IndexBuffer.limit(), GL2.GL_UNSIGNED_SHORT, m_IndexBuffer);
		} else {
			gl.glDrawArrays(m_Type, 0, m_VertexBuffer.limit() / 3);
		}

		// Disable after shape drawn
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);		
		// Both states are disabled, so a shape without normals cannot leave the normal array
		// enabled for the next draw.
		gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);		
    }

	public static GlShape createLine(Vector3f[] p) {
		// Flattens the points to x, y, z triples and builds a strip joining consecutive points.
		float[] a = new float[p.length * 3];
		int ip = 0;
		for (Vector3f p3d : p) {
			a[ip++] = (p3d.x);
			a[ip++] = (p3d.y);
			a[ip++] = (p3d.z);
		}
		return createLine(a);
	}

	public static GlShape createLine(ArrayList<Float> p) {
		// Each Float is unboxed, so a null element throws NullPointerException.
		float[] a = new float[p.size()];
		int ip = 0;
		for (Float f : p) {
			a[ip++] = (f);
		}
		return createLine(a);
	}

	/**
	 * Create an Opengl line strip shape
	 *
	 * @param p List of coordinates, three (x, y, z) per point.
	 * @return Line shape
	 */
	public static GlShape createLine(float[] p) {
		// Needs at least two points and whole xyz triples. Unlike createLines, consecutive points
		// are joined, so n points give n-1 segments.
		int size = p.length;
		if (size < 6)
			throw new IllegalArgumentException("At least two vertixes required");
		if (size % (3) != 0)
			throw new IllegalArgumentException("Number of vertex is not a multiple of 3");

		// Setup vertex buffer
		ByteBuffer vbb = ByteBuffer.allocateDirect(size * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.rewind();
		vertexBuffer.put(p);
		vertexBuffer.rewind();
		return new GlShape(GL2.GL_LINE_STRIP, vertexBuffer, null, null);
	}

	//endregion

    // Shape type
	private int m_Type;
	// Vertex data
	private FloatBuffer m_VertexBuffer;	
	/**
	 * Normal data. It may be null for line shapes, in which case render() skips the normal array.
	 */
	private FloatBuffer m_NormalBuffer;	
	// Index data
	private ShortBuffer m_IndexBuffer;
	/**
	 * 2π as a float, used to split full circles into equal steps.
	 */
	private static final float PI2 = 6.2831855f;
	private static final float PI =  3.1415927f;
	/**
	 * Optional colour sent with glColor3f before drawing; null keeps the current GL colour.
	 */
	private Color m_Color;

	/**
	 * x, y and z hold red, green and blue, passed directly to glColor3f.
	 */
	public static class Color extends Vector3f {
		Color(float x, float y, float z) {
			super(x, y, z);
		}
	}
}
