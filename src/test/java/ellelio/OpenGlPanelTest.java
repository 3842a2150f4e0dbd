/*
 * Shows an OpenGlPanel in a 200x100 frame and checks that the pixel scale is derived from the
 * surface width, and that a pick whose renderer throws leaves the context released and the
 * viewport and framebuffer as they were. Renderer draws nothing and throws on every pick.
 */
package ellelio;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.jogamp.opengl.GL2;

/** Pixel scale and the pick pass (needs a display). */
class OpenGlPanelTest {
	static class Renderer implements OpenGlPanel.OpenGlPanelRenderer {
		public void viewChanged(OpenGlPanel panel, boolean sizeChanged) {}
		public void renderForDisplay(OpenGlPanel panel) {}
		public void renderForPicking(OpenGlPanel panel) { throw new IllegalStateException("pick"); }
	}

	static JFrame show(OpenGlPanel panel) throws Exception {
		JFrame f = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			panel.setPreferredSize(new Dimension(200, 100));
			f.add(panel);
			f.pack();
			f.setVisible(true);
			panel.display();
		});
		return f;
	}

	@Test
	void pixelScaleKeepsFractions() throws Exception {
		OpenGlPanel panel = new OpenGlPanel(new Renderer(), p -> {}) {
			@Override
			public int getSurfaceWidth() { return getWidth() * 3 / 2; } // a 1.5x display
		};
		JFrame f = show(panel);
		assertEquals(1.5, panel.getPixelScale());
		SwingUtilities.invokeAndWait(f::dispose);
	}

	@Test
	void failedPickLeavesThePanelAsItWas() throws Exception {
		OpenGlPanel panel = new OpenGlPanel(new Renderer(), p -> {});
		JFrame f = show(panel);
		SwingUtilities.invokeAndWait(() -> {
			// 100, 50 is the centre of the 200x100 panel.
			assertThrows(IllegalStateException.class, () -> panel.performPick(100, 50, 2));
			assertFalse(panel.getContext().isCurrent());
			int[] state = new int[5];
			// The context must be current for the glGetIntegerv queries: the viewport fills slots
			// 0 to 3 as x, y, width, height, and the framebuffer binding goes to slot 4.
			panel.getContext().makeCurrent();
			panel.getGL2().glGetIntegerv(GL2.GL_VIEWPORT, state, 0);
			panel.getGL2().glGetIntegerv(GL2.GL_FRAMEBUFFER_BINDING, state, 4);
			panel.getContext().release();
			assertEquals(panel.getSurfaceWidth(), state[2]);
			assertEquals(panel.getContext().getDefaultDrawFramebuffer(), state[4]);
			f.dispose();
		});
	}
}
