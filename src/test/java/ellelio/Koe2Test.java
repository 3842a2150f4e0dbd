package ellelio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import ellelio.Koe2.Vector2;

/** Closest approach of a ray and a segment. */
class Koe2Test {
	static Koe2.Result run(double ox, double oy, double dx, double dy, double ax, double ay, double bx, double by) {
		return Koe2.compute(new Koe2.Ray2(new Vector2(ox, oy), new Vector2(dx, dy)),
				new Koe2.Segment2(new Vector2(ax, ay), new Vector2(bx, by)));
	}

	static void check(Koe2.Result r, double t0, double t1, double dist) {
		assertEquals(t0, r.parameter[0], 1e-9);
		assertEquals(t1, r.parameter[1], 1e-9);
		assertEquals(dist, r.distance, 1e-9);
	}

	@Test
	void crossingEndAndBehindCases() {
		check(run(0, 1, 1, 0, 2, 0, 2, 2), 2, 0.5, 0); // crossing inside the segment
		Koe2.Result r = run(0, 0, 1, 0, 3, 1, 5, 4); // nearest at segment start, above (3,0)
		check(r, 3, 0, 1);
		assertEquals(3, r.closest[0].x, 1e-9);
		assertEquals(1, r.closest[1].y, 1e-9);
		check(run(0, 0, 1, 0, -3, 1, -1, 3), 0, 0.5, Math.sqrt(8)); // behind the origin: (-2,2)
		check(run(0, 0, 1, 0, -5, 1, -2, 1), 0, 1, Math.sqrt(5)); // parallel, wholly behind the origin
		check(run(0, 0, 1, 0, -1, 2, -2, 3), 0, 0, Math.sqrt(5)); // end p0 nearest, behind the origin
		check(run(0, 0, 1, 0, -3, 4, -2, 3), 0, 1, Math.sqrt(13)); // end p1 nearest, behind the origin
	}

	@Test
	void parallelSegmentAhead() {
		for (Koe2.Result r : new Koe2.Result[] { run(0, 0, 1, 0, 2, 1, 5, 1), run(0, 0, 1, 0, 5, 1, 2, 1) }) {
			assertEquals(1, r.distance, 1e-9);
			assertEquals(r.closest[0].x, r.closest[1].x, 1e-9);
			assertTrue(r.closest[0].x >= 2 && r.closest[0].x <= 5);
			assertEquals(0, r.closest[0].y, 1e-9);
		}
	}
}
