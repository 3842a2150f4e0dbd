/*
 * Models a polyline as an ordered linked list of 3D vertices, each carrying an optional handle and
 * a bulge for the segment to the following vertex, plus a closed flag and a path handle. Paths are
 * built through the static Path factory or the add methods, then reversed, joined or closed; join
 * and both closePath methods edit this instance's list in place. The static helpers at the end
 * convert between JOML vector types and build vertices.
 */
package ellelio;

import java.util.LinkedList;
import java.util.Locale;

import org.joml.Vector2d;
import org.joml.Vector2f;
import org.joml.Vector3d;
import org.joml.Vector3f;

public class Path {
	/**
	 * Advanced once per created Path, including those whose handle the Path factory then replaces,
	 * so default handles run 0, 1, 2 in creation order.
	 */
	private static int m_HandleId = 0;

	private LinkedList<Vertex> m_Vertices = new LinkedList<Vertex>();
	private boolean m_IsClosed;
	Object m_Handle = m_HandleId++;

	private static boolean DEBUG = true;

	/**
	 * Stores the given Vertex references in argument order; with no vertices, getFirst, getLast,
	 * reversed and join later throw NoSuchElementException.
	 */
	public static Path Path(Object handle, boolean isClosed, Vertex... vertices) {
		
		Path path = new Path();
		path.m_IsClosed = isClosed;
		path.m_Handle = handle;
		
		for (Vertex vertex : vertices) {
			path.m_Vertices.add( vertex );
		}
		
		return path;
	}

	public Path reversed() {
		Path reversedPath = new Path();
		reversedPath.m_Handle = m_Handle;
		reversedPath.m_IsClosed = m_IsClosed;

		// Each vertex's bulge describes the segment leaving it, so after reversing it belongs to
		// the next-earlier vertex, negated. Example A(b1), B(b2), C(b0): start with C's 0, A gets
		// -0, B gets -1, C gets -2, giving C(-2), B(-1), A(0).
		double reversedBulge = m_Vertices.getLast().getBulge();

		for (Vertex vertex : m_Vertices) {
			reversedPath.m_Vertices.addFirst(new Vertex(vertex.getHandle(), vertex, -reversedBulge));
			reversedBulge = vertex.getBulge();
		}

		// The reversed last vertex holds the negated bulge of the original last vertex, which an
		// open path has no closing segment for, so a nonzero value is rejected.
		if (reversedPath.m_Vertices.getLast().getBulge() != 0 && !m_IsClosed) {
			throw new IllegalArgumentException("Bug");
		}

		return reversedPath;
	}

	/**
	 * Joins this path with a second path delivered to this method. This
	 * instance is extended to the end of the second path.
	 * 
	 * @param joinPath
	 *            to be joint.
	 */
	public void join(Path joinPath) {
		// The last vertex is dropped and replaced by all of joinPath's vertices, so the meeting
		// point appears once and keeps joinPath's first bulge; the same Vertex objects are then
		// shared by both paths.
		m_Vertices.removeLast();
		m_Vertices.addAll(joinPath.m_Vertices);
	}
	
	/**
	 * Flags the path as closed without consider if the starting and ending vertices matches
	 */
	public void closePath() {
		if (m_IsClosed) {
			throw new IllegalArgumentException("Path already closed");
		}
		m_IsClosed = true;
	}
	
	// Joins this path with a second path delivered to this method and closes it.
	void closePath( Path joinPath ) {
		// Checked before any change, so a rejected call leaves both paths untouched.
		if( m_IsClosed || joinPath.m_IsClosed ) {
			throw new IllegalArgumentException("Path already closed");
		}
		m_IsClosed = true;
		m_Vertices.removeLast();
		m_Vertices.addAll(joinPath.m_Vertices);
		// In a closed path the segment from the last vertex back to the first is implied, so
		// joinPath's final vertex is dropped too.
		m_Vertices.removeLast();
	}

	/**
	 * Returns the live list; edits through it change this path.
	 */
	public LinkedList<Vertex> vertices() {
		return m_Vertices;
	}

	public void isClosed(boolean isClosed) {
		m_IsClosed = isClosed;
	}

	public boolean isClosed() {
		return m_IsClosed;
	}

	public Vertex getFirst() {
		return m_Vertices.getFirst();
	}

	public Vertex getLast() {
		return m_Vertices.getLast();
	}

	public void addFirst(Vertex p) {
		m_Vertices.addFirst(p);
	}

	public void addLast(Vertex p) {
		m_Vertices.addLast(p);
	}

	public void add(Vertex p) {
		m_Vertices.addLast(p);
	}

	public LinkedList<Vertex> getVertices() {
		return m_Vertices;
	}

	public static class Vertex extends Vector3d {
		private Object m_Handle;
		/**
		 * The sign matters: reversed negates it because the direction of traversal flips.
		 */
		private double m_Bulge; // optional additional bulge to the
								// next
		// vertex

		public static Vertex Vertex( double x, double y, double z ) {
			return new Vertex( null, x, y, z );
		}
		
		public static Vertex Vertex( double x, double y, double z, double bulge ) {
			return new Vertex( null, x, y, z, bulge );
		}

		public static Vertex Vertex( Object handle, double x, double y, double z, double bulge ) {
			return new Vertex( handle, x, y, z, bulge );
		}
		
		public void setBulge( double bulge ) {
			m_Bulge = bulge;
		}
		
		public double getBulge() {
			return m_Bulge;
		}

		public Object getHandle() {
			return m_Handle;
		}

		public Vertex( Object handle, double x, double y, double z ) {
			super(x, y, z);
			m_Handle = handle;
		}
		
		public Vertex( Object handle, double x, double y, double z, double bulge ) {
			super(x, y, z);
			m_Handle = handle;
			m_Bulge = bulge;
		}
		
		public Vertex(Object pathHandle, Vector3d p, double bulge) {
			super(p);
			m_Handle = pathHandle;
			m_Bulge = bulge;
		}

		public String toString(double v) {
			return String.format(Locale.US, "%f", v);
		}

		public @Override
		String toString() {
			// Used for each vertex inside the vertex array that Path.toString builds.
			return "[" + x + ", " + y + ", " + z + ", " + m_Bulge + "]";
		}
	}

	@Override
	public String toString() {

		StringBuilder jsonStr = new StringBuilder();
		// The handle is written through its own toString, without quotes.
		jsonStr.append("{\"handle\":" + m_Handle
				+ ", \"kind\": \"path\", \"vertices\": [");
		String del = "";
		for (Vertex v : m_Vertices) {
			jsonStr.append(del + v);
			del = ",";
		}
		jsonStr.append("],\"closed\": " + m_IsClosed + "}");

		return jsonStr.toString();

	}

	public void dump() {

		for (Vertex v : getVertices()) {
			System.out.printf("%4s  ", v.getHandle());
		}
		System.out.println();
		for (Vertex v : getVertices()) {
			// Bulge and x are truncated to int to fit the 4-wide columns.
			System.out.printf("%4d  ", (int) v.getBulge());
		}
		System.out.println();

		for (Vertex v : getVertices()) {
			System.out.printf("%4d  ", (int) v.x);
		}
		System.out.println();

		System.out.println();

	}

	public String getDebugStr() {

		String pathStr = "path " + m_Handle + (m_IsClosed ? " closed" : "") + " [";
		String del = "";
		for (Vertex v : m_Vertices) {
			pathStr += del + v.getHandle() + "b" + (int) v.m_Bulge;
			del = ", ";
		}
		pathStr += "] ";

		return pathStr;
	}

	/**
	 * Double inputs are narrowed to float; 2D inputs get z 0.
	 */
	public static Vector3f Vector3f(double x, double y) {
		return new Vector3f((float) x, (float) y, 0);
	}

	public static Vector3f Vector3f(Vector3d xyz) {
		return new Vector3f((float) xyz.x, (float) xyz.y, (float) xyz.z);
	}

	public static Vector3f Vector3f(Vector2d xy) {
		return new Vector3f((float) xy.x, (float) xy.y, 0);
	}

	public static Vector3f Vector3f(Vector3f p) {
		return new Vector3f(p);
	}

	public static Vector3d Vector3d(double x, double y) {
		return new Vector3d(x, y, 0);
	}

	public static Vector3d Vector3d(Vector3d xyz) {
		return new Vector3d(xyz);
	}

	public static Vector3d Vector3d(Vector2d xy) {
		return new Vector3d(xy.x, xy.y, 0);
	}

	public static Vector2d Vector2d(double x, double y) {
		return new Vector2d(x, y);
	}

	/**
	 * Keeps only x and y of the 3D vector.
	 */
	public static Vector2d Vector2d(Vector3d xyz) {
		return new Vector2d(xyz);
	}

	public static Vector2d Vector2d(Vector2d xy) {
		return new Vector2d(xy);
	}

	public static Vector2f Vector2f(double x, double y) {
		return new Vector2f((float) x, (float) y);
	}

	public static Vector2f Vector2f(Vector3d xyz) {
		return new Vector2f(xyz);
	}

	public static Vector2f Vector2f(Vector2d xy) {
		return new Vector2f(xy);
	}

	/**
	 * Gives a vertex with a null handle and bulge 0.
	 */
	public static Vertex Vertex(double x, double y, double z) {
		return new Vertex(null, x, y, z, 0);
	}

	public static Vertex Vertex(double x, double y, double z, double bulge) {
		return new Vertex(null, x, y, z, bulge);
	}

	public static Vertex Vertex(Object handle, double x, double y, double z, double bulge) {
		return new Vertex(handle, x, y, z, bulge);
	}
}
