/*
 * Creates an 8x8 offscreen drawable only to get a current GL2 context, draws into a separate 4x3
 * OffscreenOpenGL buffer, and reads a 2x2 block back as ARGB ints.
 */
package ellelio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLProfile;

/** Reads back what was drawn into the offscreen buffer (needs OpenGL). */
class OffscreenOpenGLTest {
	@Test
	void getPixelsReadsTheBlockAtXY() {
		GLProfile profile = GLProfile.get(GLProfile.GL2);
		GLAutoDrawable drawable = GLDrawableFactory.getFactory(profile).createOffscreenAutoDrawable(null, new GLCapabilities(profile), null, 8, 8);
		drawable.display(); // creates the context
		drawable.getContext().makeCurrent();
		try {
			GL2 gl = drawable.getGL().getGL2();
			// The context has to be current before the buffer is created and bound.
			OffscreenOpenGL offscreen = new OffscreenOpenGL(gl, 4, 3);
			offscreen.bind(gl);
			gl.glClearColor(1, 0, 0, 1); // red everywhere
			gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
			gl.glEnable(GL2.GL_SCISSOR_TEST);
			gl.glScissor(2, 1, 1, 1); // but green at x 2, y 1
			gl.glClearColor(0, 1, 0, 1);
			gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
			offscreen.unbind(gl);
			// The block starts at (1,1) and is read row by row from y 1 upward, so the green pixel
			// at (2,1) comes second.
			assertArrayEquals(new int[] { 0xFFFF0000, 0xFF00FF00, 0xFFFF0000, 0xFFFF0000 }, offscreen.getPixels(gl, 1, 1, 2, 2));
		} finally {
			// The context is released before the drawable that owns it is destroyed.
			drawable.getContext().release();
			drawable.destroy();
		}
	}
}
