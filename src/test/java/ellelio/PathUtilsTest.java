/*
 * Checks the 2D geometry helpers against hand-worked cases: point-in-path with an arc edge, arc
 * centres from a bulge, and circle and line intersections.
 */
package ellelio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.joml.Vector2d;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class PathUtilsTest {
	@Test
	void pointInsidePathWithArc() {
		// house shape; the right side (2,0)->(2,2) is a ccw half circle bulging out to x=3
		Path p = Path.Path(null, true, Path.Vertex(0, 0, 0), Path.Vertex(2, 0, 0, 1),
				Path.Vertex(2, 2, 0), Path.Vertex(1, 3, 0), Path.Vertex(0, 2, 0));
		assertTrue(PathUtils.isPointInside(p, new Vector3d(0.9, 1, 0)));
		assertTrue(PathUtils.isPointInside(p, new Vector3d(2.5, 1, 0)));
		assertTrue(PathUtils.isPointInside(p, new Vector3d(1, 2.8, 0)));
		// The outside points lie past the arc's furthest reach at x=3, left of the left edge, and
		// above the roof slope y = 4 - x, which is at y=2.2 when x=1.8.
		assertFalse(PathUtils.isPointInside(p, new Vector3d(3.5, 1, 0)));
		assertFalse(PathUtils.isPointInside(p, new Vector3d(-1, 1, 0)));
		assertFalse(PathUtils.isPointInside(p, new Vector3d(1.8, 2.9, 0)));
	}

	@Test
	void arcCenterFromBulge() {
		// half chord 1, sagitta 0.5: radius 1.25, center 0.75 left of the chord for a positive bulge
		Vector2d c = PathUtils.calcArcCenter(new Vector3d(0, 0, 0), new Vector3d(2, 0, 0), 0.5);
		assertEquals(1, c.x, 1e-12);
		assertEquals(0.75, c.y, 1e-12);
		assertEquals(-0.75, PathUtils.calcArcCenter(new Vector3d(0, 0, 0), new Vector3d(2, 0, 0), -0.5).y, 1e-12);
	}

	@Test
	void intersections() {
		// Two radius-5 circles 8 apart meet on x=4 at y = ±sqrt(25-16) = ±3; the test leaves open
		// which of the two points comes first.
		List<Vector2d> cc = PathUtils.intersect(new PathUtils.Circle(new Vector2d(0, 0), 5),
				new PathUtils.Circle(new Vector2d(8, 0), 5));
		assertEquals(2, cc.size());
		assertEquals(4, cc.get(0).x, 1e-12);
		assertEquals(4, cc.get(1).x, 1e-12);
		assertEquals(0, cc.get(0).y + cc.get(1).y, 1e-12);
		assertEquals(3, Math.abs(cc.get(0).y), 1e-12);
		// Radius-1 circles 8 apart never touch, so the result is empty.
		assertTrue(PathUtils.intersect(new PathUtils.Circle(new Vector2d(0, 0), 1),
				new PathUtils.Circle(new Vector2d(8, 0), 1)).isEmpty());

		// The segment along y=0 and the one along x=1 cross once, at (1,0).
		List<Vector2d> ll = PathUtils.intersect(new PathUtils.Line(new Vector2d(0, 0), new Vector2d(4, 0)),
				new PathUtils.Line(new Vector2d(1, -1), new Vector2d(1, 3)));
		assertEquals(1, ll.size());
		assertEquals(1, ll.get(0).x, 1e-12);
		assertEquals(0, ll.get(0).y, 1e-12);
	}
}
