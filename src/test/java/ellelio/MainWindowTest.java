/*
 * Builds the main window on the event thread, places the editor caret and recompiles the sample
 * program, checking the compiled Machcode chain and the line the editor marks as an error. Each
 * test disposes the window in finally, even when an assertion fails.
 */
package ellelio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import obladex.gcode.Machcode;
import obladex.gcode.Machcode.SegmentType;

import org.junit.jupiter.api.Test;

/** The sample program recompiles up to the caret line (needs a display and OpenCL). */
class MainWindowTest {
	/**
	 * Follows the m_Next chain and keeps only linear and CCW arc moves, as "TYPE x y z" strings.
	 */
	static List<String> moves(Machcode m) {
		List<String> l = new ArrayList<>();
		for (; m != null; m = m.m_Next)
			if (m.m_Type == SegmentType.MOVE_LINEAR || m.m_Type == SegmentType.MOVE_ARC_CCW)
				l.add(m.m_Type + " " + m.getPosition()[0] + " " + m.getPosition()[1] + " " + m.getPosition()[2]);
		return l;
	}

	@Test
	void recompilesUpToTheCaretLine() throws Exception {
		MainWindow[] w = new MainWindow[1];
		SwingUtilities.invokeAndWait(() -> w[0] = new MainWindow());
		try {
			Machcode[] code = new Machcode[2];
			SwingUtilities.invokeAndWait(() -> {
				GcodeEditor e = w[0].m_Editor;
				e.setSelection(e.getLineStart(4) + 2, e.getLineStart(4) + 2);
				code[0] = w[0].recompile();
				e.setSelection(e.getLineStart(5), e.getLineStart(5));
				code[1] = w[0].recompile();
			});
			assertEquals(List.of("MOVE_LINEAR 0.0 0.0 10.0", "MOVE_LINEAR 25.0 0.0 10.0"), moves(code[0]));
			assertEquals("MOVE_ARC_CCW 0.0 25.0 10.0", moves(code[1]).get(2));
		} finally {
			SwingUtilities.invokeAndWait(() -> w[0].m_Window.dispose());
		}
	}

	@Test
	void parseErrorMarksItsLineUntilCorrected() throws Exception {
		MainWindow[] w = new MainWindow[1];
		SwingUtilities.invokeAndWait(() -> w[0] = new MainWindow());
		try {
			GcodeEditor e = w[0].m_Editor;
			// m_ErrorLine is private, so it is read by reflection; -1 means no line is marked.
			java.lang.reflect.Field errorLine = GcodeEditor.class.getDeclaredField("m_ErrorLine");
			errorLine.setAccessible(true);
			SwingUtilities.invokeAndWait(() -> {
				e.insert(e.getLineStart(2), "G1 X=25\n");
				e.setSelection(e.getLineStart(2) + 3, e.getLineStart(2) + 3);
				w[0].recompile();
			});
			assertEquals(2, errorLine.getInt(e));
			SwingUtilities.invokeAndWait(() -> {
				// Offset 4 of "G1 X=25" is the '=', so removing it leaves "G1 X25" and clears the
				// mark.
				e.remove(e.getLineStart(2) + 4, 1);
				w[0].recompile();
			});
			assertEquals(-1, errorLine.getInt(e));
		} finally {
			SwingUtilities.invokeAndWait(() -> w[0].m_Window.dispose());
		}
	}
}
