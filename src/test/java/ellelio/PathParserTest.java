package ellelio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Chains four segments, given in mixed directions and one with a bulge, into one closed path. */
class PathParserTest {
	@Test
	void chainsSegmentsIntoClosedPath() {
		PathParser pp = new PathParser(0.01f);
		// the arc segment gets turned round once on its way into the ring
		pp.addSegment(Path.Vertex(10, 0, 0, 0.5), Path.Vertex(10, 10, 0));
		pp.addSegment(Path.Vertex(10, 10, 0), Path.Vertex(0, 10, 0));
		pp.addSegment(Path.Vertex(0, 10, 0), Path.Vertex(0, 0, 0));
		pp.addSegment(Path.Vertex(10, 0, 0), Path.Vertex(0, 0, 0));

		assertEquals(1, pp.getPaths().size());
		Path p = pp.getPaths().get(0);
		assertTrue(p.isClosed());
		List<Path.Vertex> vs = p.getVertices();
		assertEquals(4, vs.size());
		int corners = 0;
		for (int i = 0; i < 4; i++) {
			Path.Vertex v = vs.get(i), n = vs.get((i + 1) % 4);
			// neighbours differ in exactly one coordinate by the side length
			assertEquals(10, Math.abs(v.x - n.x) + Math.abs(v.y - n.y), 1e-9);
			corners |= 1 << (int) (v.x / 10 + 2 * v.y / 10);
			// the arc edge (10,0)->(10,10) keeps +0.5, run backwards it carries -0.5
			double b = v.x == 10 && n.x == 10 ? (v.y == 0 ? 0.5 : -0.5) : 0;
			assertEquals(b, v.getBulge(), 1e-12, "bulge at " + v);
		}
		assertEquals(15, corners);
	}

	@Test
	void joinsEndsWithinTheGivenTolerance() {
		PathParser pp = new PathParser(0.01f);
		pp.addSegment(Path.Vertex(0, 0, 0), Path.Vertex(10, 0, 0));
		pp.addSegment(Path.Vertex(10.005, 0, 0), Path.Vertex(10, 10, 0));
		assertEquals(1, pp.getPaths().size());
		assertEquals(3, pp.getPaths().get(0).getVertices().size());
	}
}
