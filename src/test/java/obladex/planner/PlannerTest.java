/*
 * Feeds parsed chains through the quintic planner into a recording pipeline and checks the sampled
 * positions. Steps must stay within the feed per sample, axes must follow their scalers, and arcs
 * must stay on their circle. Each sample must be tagged with the Machcode it came from. A second
 * part checks the corner positions radius compensation gives on a square and the extra move it
 * adds at a sharp corner.
 */
package obladex.planner;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import obladex.gcode.Interpreter;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;
import obladex.gcode.RadiusCompensator;

class PlannerTest {
	/**
	 * Every position the planner queues, in order; m_Tags holds each one's tag at the same index.
	 */
	final List<double[]> m_Samples = new ArrayList<>();
	final List<Object> m_Tags = new ArrayList<>();

	static Machcode chain(String text) throws Exception {
		return new Parser(new Interpreter()).parseFile(new MachState("", true), name -> text.getBytes(), "t", -1, null);
	}

	/** Plans the chain's moves as MachSimulator does, from its start. */
	void plan(Machcode head, double[] scalers) throws Exception {
		MachState s = new MachState("", true);
		ToolPathPlannerInterface p = new QuinticToolPathPlanner("T", 6, new MovePipeline() {
			public void queueMove(Object tag, double[] pos) {
				m_Tags.add(tag);
				m_Samples.add(pos);
			}

			public void flush() {
			}
		}, null);
		// Limits are read from a default state in the order setParameters takes them.
		p.setParameters(s.getParamDouble(15172), s.getParamDouble(15150), s.getParamDouble(15149), s.getParamDouble(15148), s.getParamDouble(15169));
		// Scalers multiply each axis, so with 2 on X, X10 is queued as 20.
		p.setScalers(scalers);
		p.startPlanner(true, head.getPosition());
		for (Machcode m = head.m_Next; m != null; m = m.m_Next)
			p.queueSegment(m.getVelocity(), m);
		// flush plans out the queued tail, so the last sample lands on the end point.
		p.flush();
	}

	@Test
	void lineSamplesRunEndToEndWithinTheVelocity() throws Exception {
		Machcode head = chain("G1 X10 Y5 F600\n");
		plan(head, new double[] { 2, 1, 1, 1, 1, 1 });
		// F600 is 10 mm/s, and at the 0.01 s sample period the test assumes, no step may exceed
		// 0.1 mm.
		double step = 600 / 60.0 * 0.01, max = 0;
		double[] prev = { 0, 0 };
		for (double[] p : m_Samples) {
			// X is divided by its scaler, 2, so steps are measured in program units.
			max = Math.max(max, Math.hypot(p[0] / 2 - prev[0], p[1] - prev[1]));
			prev = new double[] { p[0] / 2, p[1] };
		}
		assertTrue(max <= step + 1e-9, "step " + max);
		// A largest step near the cap shows that the line reaches full speed.
		assertTrue(max > 0.9 * step, "reaches the velocity: " + max);
		assertTrue(Math.hypot(m_Samples.get(0)[0], m_Samples.get(0)[1]) < 1e-3);
		assertArrayEquals(new double[] { 20, 5, 0, 0, 0, 0 }, m_Samples.get(m_Samples.size() - 1), 1e-12);
		assertTrue(m_Tags.stream().allMatch(t -> t == head.m_Next));
	}

	@Test
	void arcSamplesFollowTheCircle() throws Exception {
		plan(chain("G1 X25 F6000\nG3 X0 Y25 I0 J0\n"), new double[] { 1, 1, 1, 1, 1, 1 });
		// The index of the first sample tagged like the last one, which is the arc's first sample.
		int first = m_Tags.indexOf(m_Tags.get(m_Tags.size() - 1));
		double prevY = 0;
		for (double[] p : m_Samples.subList(first, m_Samples.size())) {
			assertEquals(25, Math.hypot(p[0], p[1]), 1e-9);
			// On the ccw way from (25,0) to (0,25), Y never falls.
			assertTrue(p[1] >= prevY);
			prevY = p[1];
		}
		assertArrayEquals(new double[] { 0, 25 }, java.util.Arrays.copyOf(m_Samples.get(m_Samples.size() - 1), 2), 1e-12);
	}

	@Test
	void radiusCompensationOffsetsTheMoves() throws Exception {
		String square = "G0 X0 Y0\nG1 X10 F100\nY10\nX0\nY0\n";
		Machcode plain = chain(square);
		// Radius 0 leaves the corner at (10,10) where it was.
		RadiusCompensator.process(plain, 0, 0);
		assertArrayEquals(new double[] { 10, 10 }, java.util.Arrays.copyOf(plain.m_Next.m_Next.m_Next.getPosition(), 2));
		Machcode comp = chain(square);
		// Radius 1 moves the path 1 inside the ccw square, giving corners (9,1), (9,9) and (1,9),
		// with the final move ending at (1,0).
		RadiusCompensator.process(comp, 1, 0);
		double[][] corners = { { 0, 0 }, { 9, 1 }, { 9, 9 }, { 1, 9 }, { 1, 0 } };
		Machcode m = comp.m_Next;
		for (double[] c : corners) {
			assertArrayEquals(c, java.util.Arrays.copyOf(m.getPosition(), 2), 1e-9);
			m = m.m_Next;
		}
		// a sharp corner beyond the miter limit is cut off by an extra move
		Machcode sharp = chain("G1 X10 F100\nX0 Y1\n");
		RadiusCompensator.process(sharp, 1, 0.5);
		// The turn from X10 back towards X0 Y1 nearly reverses and gets one added move; count less
		// one leaves out START.
		assertEquals(3, count(sharp) - 1);
		// Both lines have slope 1 and never meet, so the call returns false.
		assertFalse(VecMath.lineLineIntersection(new double[2], new double[] { 0, 0 }, new double[] { 1, 1 }, new double[] { 1, 0 }, new double[] { 2, 2 }));
	}

	static int count(Machcode m) {
		int n = 0;
		for (; m != null; m = m.m_Next)
			n++;
		return n;
	}
}
