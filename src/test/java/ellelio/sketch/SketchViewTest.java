package ellelio.sketch;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import com.jogamp.opengl.GL2;

import ellelio.OpenGlPanel;
import ellelio.Path;
import ellelio.SketchView;
import ellelio.ViewControlTool;

/**
 * SketchView reads the test9.dxf of its class's package: a subclass here reads this package's drawing
 * (an arc over 180 degrees, a mirrored arc, a mirrored circle). Picking and selection run on the
 * main drawing (needs a display).
 */
class SketchViewTest {
	@Test
	void readsLargeArcsAndMirroredCircles() {
		List<Path> paths = new SketchView() {}.getPaths();
		assertEquals(3, paths.size());
		Path arc = paths.get(0), mirroredArc = paths.get(1), circle = paths.get(2);
		assertEquals(Math.tan(Math.toRadians(270 / 4.)), arc.getFirst().getBulge(), 1e-9);
		assertEquals(-Math.tan(Math.toRadians(270 / 4.)), mirroredArc.getFirst().getBulge(), 1e-9);
		assertEquals(-30, (circle.getFirst().x + circle.getLast().x) / 2, 1e-9); // the centre's x mirrored
	}

	@Test
	void pickPopsWhatItPushesAndGetSelectedHoldsTheSelected() throws Exception {
		SketchView sketch = new SketchView();
		OpenGlPanel panel = new OpenGlPanel(sketch, new ViewControlTool(null)::setupViewMatrixes);
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(panel);
			frame.setSize(500, 400);
			frame.setVisible(true);
		});
		try {
			Object[] picked = new Object[1];
			int[] error = new int[1];
			SwingUtilities.invokeAndWait(() -> {
				panel.display();
				panel.getContext().makeCurrent();
				GL2 gl = panel.getGL2();
				while (gl.glGetError() != GL2.GL_NO_ERROR)
					;
				Point p = panel.projectToPoint(new Vector3f(-10, -40, 0)); // on the outline's bottom
				picked[0] = panel.performPick(p.x, p.y, 2);
				error[0] = gl.glGetError();
			});
			assertNotNull(picked[0]);
			assertEquals(GL2.GL_NO_ERROR, error[0]);

			assertEquals(0, sketch.getSelected().size());
			// world coordinates as screen points: a box round the zigzag's two segments
			sketch.boxSelect(true, new MouseEvent(new JPanel(), 0, 0, 0, 50, -50, 1, false), new MouseEvent(new JPanel(), 0, 0, 0, 80, 10, 1, false),
					v -> new Point((int) v.x, (int) v.y));
			assertEquals(2, sketch.getSelected().size());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
