/*
 * Drives RouteTool with synthetic mouse presses on a sketch and a G-code editor. A left press on a
 * highlighted segment only selects it. A right press on a highlighted vertex changes nothing, and
 * a left press inserts the vertex's G1 before the caret's line and leaves the caret after it.
 * Right-button drags must be recognised from their modifiers alone.
 */
package ellelio;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/** A click on a highlighted vertex inserts its G1 above the caret line; right-button events do not (needs a display). */
class RouteToolTest {
	/**
	 * Builds an event at (5,5) with one click and no popup trigger, using a new panel only as its
	 * source.
	 */
	static MouseEvent event(int id, int modifiers, int button) {
		return new MouseEvent(new JPanel(), id, 0, modifiers, 5, 5, 1, false, button);
	}

	@Test
	void clickOnVertexInsertsMove() {
		SketchView sketch = new SketchView();
		Path path = sketch.getPaths().get(0);
		GcodeEditor editor = new GcodeEditor(true, new File("test"));
		editor.addText("G0 Z10\nM2\n");
		// Offset 8 falls just after the M of M2, so the move must go in before the whole line
		// rather than at the caret.
		editor.setSelection(8, 8); // on line 2
		RouteTool route = new RouteTool(new CamGen(editor), editor.getDocument(), sketch, new SelectionTool(null, sketch));

		SketchView.Shape segment = new SketchView.Shape(path, path.getFirst(), path.getLast());
		sketch.hilite(segment);
		route.mousePressed(event(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
		assertEquals("G0 Z10\nM2\n", editor.getText()); // a segment is selected, nothing routed
		assertTrue(segment.m_Selected);

		SketchView.Shape vertex = new SketchView.Shape(path, Path.Vertex(-60, -40, 0), null);
		sketch.hilite(vertex);
		route.mousePressed(event(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3));
		assertEquals("G0 Z10\nM2\n", editor.getText());
		route.mousePressed(event(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
		assertEquals("G0 Z10\nG1 X -60.000Y -40.000\nM2\n", editor.getText());
		assertEquals(editor.getLineStart(3), editor.getSelectionStart());
	}

	@Test
	void rightDragIsSeenOnDragEvents() {
		// AWT gives drag events no button: only the modifiers tell
		Command c = new Command(null);
		assertTrue(c.isRightButton(event(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.NOBUTTON)));
		assertFalse(c.isRightButton(event(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON)));
	}
}
