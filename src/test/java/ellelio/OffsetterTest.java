package ellelio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class OffsetterTest {
	static Path square() {
		return Path.Path(null, true, Path.Vertex(0, 0, 0), Path.Vertex(10, 0, 0), Path.Vertex(10, 10, 0),
				Path.Vertex(0, 10, 0));
	}

	static void at(Path.Vertex v, double x, double y, double bulge) {
		assertEquals(x, v.x, 1e-9, "x of " + v);
		assertEquals(y, v.y, 1e-9, "y of " + v);
		assertEquals(bulge, v.getBulge(), 1e-9, "bulge of " + v);
	}

	@Test
	void insetOfSquareIsSquare() {
		// ccw square, negative distance offsets to the left, i.e. inwards
		Path r = new Offsetter().offsetPath(square(), -1);
		assertTrue(r.isClosed());
		List<Path.Vertex> v = r.getVertices();
		assertEquals(4, v.size());
		at(v.get(0), 1, 1, 0);
		at(v.get(1), 9, 1, 0);
		at(v.get(2), 9, 9, 0);
		at(v.get(3), 1, 9, 0);
	}

	@Test
	void outerCornersGetArcs() {
		// outwards each corner becomes two 45 degree ccw arcs: bulge tan(45/4)
		Path r = new Offsetter().offsetPath(square(), 1);
		List<Path.Vertex> v = r.getVertices();
		assertEquals(12, v.size());
		double b = Math.tan(Math.toRadians(45) / 4), h = Math.sqrt(0.5);
		at(v.get(3), 10, -1, b);
		at(v.get(4), 10 + h, -h, b);
		at(v.get(5), 11, 0, 0);
		at(v.get(6), 11, 10, b);
	}

	@Test
	void closingArcKeepsItsBulge() {
		// the side (0,10)->(0,0) bulges out to the left: radius 6.25 about (3.75,5), inset to 5.25
		Path p = square();
		p.getLast().setBulge(0.5);
		List<Path.Vertex> v = new Offsetter().offsetPath(p, -1).getVertices();
		assertEquals(4, v.size());
		double dx = Math.sqrt(5.25 * 5.25 - 16);
		at(v.get(0), 3.75 - dx, 1, 0);
		at(v.get(3), 3.75 - dx, 9, (5.25 - dx) / 4);
	}

	@Test
	void clipAtTheLevelOfAVertex() {
		// the walk starts at (10,0), whose previous vertex is the list's last
		assertDoesNotThrow(() -> new Offsetter().clip(square(), 0));
	}
}
