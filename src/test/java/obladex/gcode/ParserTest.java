/*
 * Parses G-code text into the linked Machcode chain and checks node types, positions, speeds, arc
 * centres and line numbers against hand-traced values. parse restores the given state into a new
 * one before each parse, which is how MainWindow parses. Errors must name the failing line in both
 * their position and their message. The list and assertPos helpers are also used by other tests.
 */
package obladex.gcode;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import ellelio.ToolpathView;
import obladex.gcode.Machcode.SegmentType;

class ParserTest {
	/**
	 * A stock comment, a tool change, two rapids, a ccw quarter arc about the origin and a program
	 * end, which with START makes seven nodes.
	 */
	static final String SAMPLE = "%!SIMU STOCK 0.1 100 60 20 -50 -30 0\nT 10 ; Default tool\nG0 X0 Y0 Z10\nG0 X25 \nG3 X0 Y25 I0 J0\nM2\n";

	/** Parses text as MainWindow does: a state restored from initialised defaults, the text served by an accessor. */
	static Machcode parse(String text, int stopAtLine, MachState initial) throws Exception {
		MachState state = new MachState("", false);
		state.restoreStateFrom(initial);
		// The accessor ignores the name and returns the bytes of text.
		return new Parser(new Interpreter()).parseFile(state, name -> text.getBytes(), "test-g-code", stopAtLine, null);
	}

	static MachState defaults() {
		MachState s = new MachState("", false);
		// initParams fills the defaults some tests read back, such as the rapid speed in 15150.
		s.initParams();
		return s;
	}

	static List<Machcode> list(Machcode head) {
		List<Machcode> l = new ArrayList<>();
		for (Machcode m = head; m != null; m = m.m_Next)
			l.add(m);
		return l;
	}

	static void assertPos(double[] expected, double[] actual) {
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], actual[i], 1e-9, "axis " + i);
	}

	@Test
	void sampleProgramOfMainWindow() throws Exception {
		List<Machcode> c = list(parse(SAMPLE, 7, defaults()));
		assertEquals(List.of(SegmentType.START, SegmentType.COMMENT, SegmentType.SET_PARAMETER, SegmentType.MOVE_LINEAR,
				SegmentType.MOVE_LINEAR, SegmentType.MOVE_ARC_CCW, SegmentType.STOP), c.stream().map(m -> m.m_Type).toList());
		// START holds the state's starting position, which is all six axes at zero by default.
		assertPos(new double[6], c.get(0).getPosition());
		assertEquals("%!SIMU STOCK 0.1 100 60 20 -50 -30 0", ((Machcode.Comment) c.get(1)).m_Comment);
		Machcode.SetParameter t = (Machcode.SetParameter) c.get(2);
		// T 10 becomes a write of 10 to parameter 15147.
		assertEquals(15147, t.m_Parameter);
		assertEquals(Integer.valueOf(10), t.m_Value);
		assertPos(new double[] { 0, 0, 10 }, c.get(3).getPosition());
		assertPos(new double[] { 25, 0, 10 }, c.get(4).getPosition());
		Machcode.ArcMove arc = (Machcode.ArcMove) c.get(5);
		assertPos(new double[] { 0, 25, 10 }, arc.getPosition());
		assertPos(new double[] { 0, 0 }, arc.getCenter());
		// A ccw arc from (25,0) to (0,25) about the origin sweeps a quarter turn, pi/2.
		assertEquals(Math.PI / 2, ToolpathView.getArcAngle(new Vector3f(0, 0, 10), new Vector3f(25, 0, 10), new Vector3f(0, 25, 10), false), 1e-6);
		// Node i comes from file line i, counting from 1; START at index 0 is skipped.
		for (int i = 1; i < c.size(); i++)
			assertEquals(i, c.get(i).m_FilePos.m_Line);
		// the view draws the chain as the editor hands it over
		new ToolpathView(defaults()).updateToolPath(c.get(0));
	}

	@Test
	void chainStopsAtTheGivenLine() throws Exception {
		List<Machcode> c = list(parse(SAMPLE, 4, defaults()));
		assertEquals(5, c.size());
		assertPos(new double[] { 25, 0, 10 }, c.get(4).getPosition());
		// A stop line of -2 gives the whole chain.
		assertEquals(7, list(parse(SAMPLE, -2, defaults())).size());
	}

	@Test
	void relativeAndAbsoluteMovesLandWhereTheCodeSays() throws Exception {
		MachState s = defaults();
		s.setAxisPos(new double[] { 1, 2, 3, 0, 0, 0 });
		// Mixes relative and absolute moves, spaces after axis letters and an exponent; the G31
		// and last G0 are relative, so -12.5 then +12.5 bring X back to 1.5.
		List<Machcode> c = list(parse("G91 G1 X2 Y-1 F100\nX1\nG90 G0X 45.0Y 30.0\nG1 X 1.500 Z-1.0E-3\nG91 F60 G31 X-12.5\nG0 X12.5\n", -1, s));
		assertPos(new double[] { 1, 2, 3 }, c.get(0).getPosition());
		assertPos(new double[] { 3, 1, 3 }, c.get(1).getPosition());
		assertEquals(100, c.get(1).getVelocity());
		assertPos(new double[] { 4, 1, 3 }, c.get(2).getPosition());
		assertPos(new double[] { 45, 30, 3 }, c.get(3).getPosition());
		// The rapid takes the rapid speed from 15150, not the F100 set earlier.
		assertEquals(s.getParamDouble(15150), c.get(3).getVelocity());
		assertPos(new double[] { 1.5, 30, -0.001 }, c.get(4).getPosition());
		assertEquals(SegmentType.MOVE_PROBE, c.get(5).m_Type);
		assertEquals(60, c.get(5).getVelocity());
		assertPos(new double[] { -11, 30, -0.001 }, c.get(5).getPosition());
		assertPos(new double[] { 1.5, 30, -0.001 }, c.get(6).getPosition());
	}

	@Test
	void arcCentreIsIncrementalWhen15134IsSet() throws Exception {
		MachState s = defaults();
		s.setParam(15134, true);
		// With 15134 set, I-10 J0 is added to the start at (10,0), which gives the centre (0,0).
		List<Machcode> c = list(parse("G0 X10 Y0\nG2 X0 Y-10 I-10 J0\n", -1, s));
		assertEquals(SegmentType.MOVE_ARC_CW, c.get(2).m_Type);
		assertPos(new double[] { 0, 0 }, ((Machcode.ArcMove) c.get(2)).getCenter());
	}

	@Test
	void badLineRaisesParseExceptionWithItsLine() {
		// Each bad text is paired with the line its error must name; the first case shows that an
		// empty line still counts.
		String[][] cases = { { "G0 X1\n\nG1 X\n", "3" }, { "G0 X1\nG17 X2\n", "2" }, { "X1 Y2\n", "1" }, { "G1 X1 #5\n", "1" } };
		for (String[] bad : cases) {
			Parser.ParseException e = assertThrows(Parser.ParseException.class, () -> parse(bad[0], -1, defaults()), bad[0]);
			assertEquals(Integer.parseInt(bad[1]), e.m_FilePos.m_Line, bad[0]);
			// The message starts with the file name and line, as in test-g-code:3.
			assertTrue(e.getMessage().startsWith("test-g-code:" + bad[1]), e.getMessage());
		}
	}
}
