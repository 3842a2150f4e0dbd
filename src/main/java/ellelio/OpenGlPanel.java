package ellelio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.glu.GLU;

import java.awt.Color;
import java.awt.Point;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.joml.Vector3f;

@SuppressWarnings("serial")
public class OpenGlPanel extends GLJPanel {
	public interface OpenGlPanelRenderer {

		void viewChanged(final OpenGlPanel panel, final boolean projectionChanged);

		void renderForDisplay(OpenGlPanel context);

		void renderForPicking(OpenGlPanel openGlPanel);

	}

	private Consumer<OpenGlPanel> m_ViewController;

	private OpenGlPanelRenderer m_RenderCallback;

	private Object m_PickHandles[];

	private int m_NextPickHandle;

	private boolean m_ViewChanged;

	private boolean m_ZoomChanged;

	private float m_PixelScale;

	private float m_PixelSize;

	private float m_IndicatorSize = 50;

	private static GLU m_GLU;

	private double m_RenderingTime;

	private void renderAxisIndicator(GL2 gl, Vector3f base, Vector3f offset,
			GlShape arrowHead, float indicatorSize) {

		pushMatrixes(gl);

		// The axis direction is measured in window pixels, then scaled by 2/width into normalized
		// device coordinates. This is needed because both matrices are set to identity below, e.g.
		// 50 px at width 800 gives 0.125.
		Vector3f pOffset = project(offset);
		pOffset.sub(project(new Vector3f()));
		pOffset.mul(2.0f / getSurfaceWidth());
		
		Vector3f handleOffset = new Vector3f(pOffset);
		// The letter sits 1.5 times the axis length from the base, just past the line's end.
		handleOffset.mul(1.5f);

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();

		GlShape axis = GlShape.createLines(new Vector3f(), pOffset);

		// The translations accumulate: base first for the line, then the handle offset, then scale
		// for the letter alone.
		gl.glTranslatef(base.x, base.y, base.z);
		axis.render(gl);

		gl.glTranslatef(handleOffset.x, handleOffset.y, handleOffset.z);

		gl.glScalef(indicatorSize, indicatorSize, indicatorSize);

		arrowHead.render(gl);

		popMatrixes(gl);

	}

	public void renderAxisIndicators() {

		// setup Opengl for the axis drawing
		GL2 gl = getGL2();
		resetOpenGlSettings(gl);

		pushMatrixes(gl);

		gl.glLineWidth(4.0f); 
		gl.glDisable(GL2.GL_DEPTH_TEST);

		// normalize scale
		float indicatorSize = 2.0f * m_IndicatorSize / getSurfaceWidth();

		// calculate world coordinates of axis
		Vector3f vAxis = unproject(new Vector3f(m_IndicatorSize, 0, 0));
		vAxis.sub(unproject(new Vector3f(0, 0, 0)));
		float axisSize = vAxis.length();

		Vector3f base = new Vector3f(-1.0f + 2.0f * indicatorSize, -1.0f
				+ 2.0f * indicatorSize, 0.0f);

		gl.glColor3f(1, 0, 0);
		renderAxisIndicator(gl, base, new Vector3f(axisSize, 0, 0), m_XLetter,
				indicatorSize);

		gl.glColor3f(0, 1, 0);
		renderAxisIndicator(gl, base, new Vector3f(0, axisSize, 0), m_YLetter,
				indicatorSize);

		gl.glColor3f(0, 0, 1);
		renderAxisIndicator(gl, base, new Vector3f(0, 0, axisSize), m_ZLetter,
				indicatorSize);

		popMatrixes(gl);

	}

	private int getMatrixMode(GL2 gl) {

		int matrixModeArray[] = new int[1];
		gl.glGetIntegerv(GL2.GL_MATRIX_MODE, matrixModeArray, 0);

		return matrixModeArray[0];
	}

	/**
	 * Saves both stacks and restores the caller's matrix mode. Every call must be paired with
	 * popMatrixes.
	 */
	public void pushMatrixes(GL2 gl) {
		int currentMatrixMode = getMatrixMode(gl);

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();

		gl.glMatrixMode(currentMatrixMode);
	}

	public void popMatrixes(GL2 gl) {

		int currentMatrixMode = getMatrixMode(gl);

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();

		gl.glMatrixMode(currentMatrixMode);
	}

	private GlShape m_XLetter;
	private GlShape m_YLetter;
	private GlShape m_ZLetter;
	{
		float w = 0.1f;
		float h = 0.2f;

		float mw = -w;
		float mh = -h;

		// Line segments given as point pairs inside a +-0.1 x +-0.2 box, scaled by indicatorSize
		// when drawn.
		m_XLetter = GlShape.createLines(new float[] { mw, mh, 0, w, h, 0, mw, h, 0, w, mh, 0 });
		m_YLetter = GlShape.createLines(new float[] { 0, 0, 0, mw, h, 0, 0, 0, 0, w, h, 0, 0,
				0, 0, 0, mh, 0 });
		m_ZLetter = GlShape.createLines(new float[] { mw, h, 0, w, h, 0, w, h, 0, mw, mh, 0,
				mw, mh, 0, w, mh, 0 });
	}

	/**
	 * Reads the current model view matrix, projection matrix and viewport.
	 */
	private void getMatrixes(GL2 gl, float modelView[], float projection[],
			int viewport[]) {

		gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, modelView, 0);

		gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, projection, 0);

		gl.glGetIntegerv(GL2.GL_VIEWPORT, viewport, 0);

	}

	private void resetViewAndProjection(GL2 gl) {
		// reset the projection matrix to defaults
		m_ViewChanged = false;
		m_ZoomChanged = false;
		if (m_ViewController != null) {
			float modelViewBefore[] = new float[16];
			float projectionBefore[] = new float[16];
			int viewportBefore[] = new int[4];
			getMatrixes(gl, modelViewBefore, projectionBefore, viewportBefore);

			m_ViewController.accept(this);
			float modelViewAfter[] = new float[16];
			float projectionAfter[] = new float[16];
			int viewportAfter[] = new int[4];
			getMatrixes(gl, modelViewAfter, projectionAfter, viewportAfter);

			// Surface pixels per widget pixel, fractions kept: a 1.5x surface gives 1.5.
			m_PixelScale = (float) getSurfaceWidth() / getWidth();

			// A view change is detected by comparing GL state before and after the controller
			// runs. Zoom is flagged only when the world size of a pixel changes as well.
			if (!Arrays.equals(modelViewBefore, modelViewAfter)
					|| !Arrays.equals(projectionBefore, projectionAfter)
					|| !Arrays.equals(viewportBefore, viewportAfter)) {
				m_ViewChanged = true;
				float newPixelSize = calcPixelSize();
				if (newPixelSize != m_PixelSize) {
					m_PixelSize = newPixelSize;
					m_ZoomChanged = true;
				}
			}
		}
	}

	private List<GlShape> m_DebugShapes;

	public void addDebug(float r, float g, float b, Vector3f... points) {

		if (m_DebugShapes == null) {
			m_DebugShapes = new LinkedList<GlShape>();
		}

		GlShape shape = GlShape.createLine(points);
		shape.setColor(r, g, b);
		m_DebugShapes.add(shape);

	}

	
	/**
	 * Does all open gl base preparations and calls the render callback for the
	 * actual entity rendering.
	 */
	private void renderAll(GL2 gl) {

		try {
			long t0 = System.nanoTime();

			resetOpenGlSettings(gl);

			resetViewAndProjection(gl);
			
			if (m_RenderCallback != null) {
				// viewChanged always runs before renderForDisplay, so renderers can rebuild
				// size-dependent data first.
				if (m_ViewChanged) {
					m_RenderCallback.viewChanged(this, m_ZoomChanged);
				}

				m_RenderCallback.renderForDisplay(this);

				if (m_DebugShapes != null) {
					// renderForDisplay may leave modified GL state or matrices, so both are reset
					// before the debug shapes are drawn.
					resetOpenGlSettings(gl);
					resetViewAndProjection(gl);
					for (GlShape debugShape : m_DebugShapes) {
						debugShape.render(gl);
					}
				}

			}

			long t1 = System.nanoTime();

			// Exponential moving average with weight 1/10, e.g. an average of 10 ms and a 20 ms
			// frame give 11 ms.
			double dT = (t1 - t0) / 1E9 - m_RenderingTime;
			dT /= 10; // smoothing factor
			m_RenderingTime += dT;

		} catch (Throwable t) {
			t.printStackTrace(System.err);
		}

	}

	public double getPixelScale() {
		return m_PixelScale;
	}

	void resetOpenGlSettings(final GL2 gl) {

		gl.glEnable(GL2.GL_MULTISAMPLE);
		gl.glEnable(GL2.GL_BLEND);
		gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL2.GL_BLEND);
		gl.glEnable(GL2.GL_LINE_SMOOTH);
		gl.glLineWidth(1.0f);

		float[] pp1_diffuse = new float[] { 1.0f, 1.0f, 1.0f };
		float[] pp1_ambient = new float[] { 0.10f, 0.10f, 0.10f };
		float[] pp1_in_world_space = new float[] { -1.0f, -1.0f, 1.0f };

		gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL2.GL_BLEND);
		gl.glEnable(GL2.GL_LINE_SMOOTH);
		gl.glLineWidth(1.0f);

		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, pp1_diffuse, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, pp1_ambient, 0);
		gl.glEnable(GL2.GL_LIGHT0);
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, pp1_in_world_space, 0);
		gl.glEnable(GL2.GL_COLOR_MATERIAL);
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glColor3f(0, 0, 0);

	}

	public OpenGlPanel(OpenGlPanelRenderer renderer,
			Consumer<OpenGlPanel> viewController) {

		m_RenderCallback = renderer;
		m_ViewController = viewController;

		// The field is static, so each new panel replaces the shared instance.
		m_GLU = new GLU();

		// Register a listener for GL drawing events
		addGLEventListener(new GLEventListener() {

			public void reshape(GLAutoDrawable drawable, int x, int y,
					int width, int height) {
			}

			public void init(GLAutoDrawable arg0) {
			}

			public void dispose(GLAutoDrawable arg0) {
			}

			public @Override
			void display(GLAutoDrawable drawable) {

				final GL2 gl = (GL2) drawable.getGL();

				resetOpenGlSettings(gl);

				// Fill the background
				Color background = getBackground();
				// AWT channels run 0-255 and GL expects 0-1.
				gl.glClearColor(background.getRed() / 255f, background.getGreen() / 255f, background.getBlue() / 255f, 1.0f);
				gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);

				OpenGlPanel.this.renderAll(gl);
			}
		});
	}

	/**
	 * Convert a 2D coordinate into an open gl coordinate.
	 * 
	 * @param point
	 *            2D coordinate
	 * @return the OpenGl coordinates of the given 2D point
	 */
	private Vector3f asOpenGl(Point point) {
		// Widget coordinates to surface pixels, with y flipped because GL's origin is bottom-left.
		float glScaleX = ((float) point.x * getSurfaceWidth()) / getWidth();
		float glScaleY = ((float) point.y * getSurfaceHeight()) / getHeight();

		return new Vector3f(glScaleX, getSurfaceHeight() - glScaleY, 0);
	}

	/**
	 * projects the given 2D point to the world in the current open gl context
	 * 
	 * @param point
	 * @return the 3D world coordinates of the given point (i.e. unproject( new
	 *         Point(0, 0) ) returns the top left point of the camera view
	 */
	public Vector3f unproject(Point point) {
		return unproject(asOpenGl(point));
	}

	public Vector3f unproject(Vector3f givenPoint) {

		GL2 gl = getGL2();

		float modelView[] = new float[16];
		gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, modelView, 0);

		float projection[] = new float[16];
		gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, projection, 0);

		int viewport[] = new int[4];
		gl.glGetIntegerv(GL2.GL_VIEWPORT, viewport, 0);

		float result[] = new float[4];
		m_GLU.gluUnProject(givenPoint.x, givenPoint.y, givenPoint.z, modelView,
				0, projection, 0, viewport, 0, result, 0);

		return new Vector3f(result);
	};

	public Point projectToPoint(Vector3f world_position) {
		Vector3f scrPos = project(world_position);
		final float x = scrPos.x;
		// Flips y back to AWT orientation before scaling to widget pixels.
		final float y = getSurfaceHeight() - scrPos.y;

		return new Point((int) (x * getWidth() / (float) getSurfaceWidth() + 0.5), 
				(int) (y * getHeight() / (float) getSurfaceHeight() + 0.5));
	}

	/**
	 * projects the given world position to the current open gl screen
	 * coordinate.
	 * 
	 * @param world_position
	 * @return the open gl screen position of the given world coordinate
	 */
	public Vector3f project(Vector3f world_position) {
		final GL2 gl = getGL2();

		float modelView[] = new float[16];
		gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, modelView, 0);

		float projection[] = new float[16];
		gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, projection, 0);

		int viewport[] = new int[4];
		gl.glGetIntegerv(GL2.GL_VIEWPORT, viewport, 0);

		float r[] = new float[3];
		m_GLU.gluProject(world_position.x, world_position.y, world_position.z,
				modelView, 0, projection, 0, viewport, 0, r, 0);

		return new Vector3f(r[0], r[1], r[2]);
	}

	/**
	 * matrix transformation scale factor.
	 */
	private static float getScale(float m[]) {
		return (float) Math
				.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]);
	}

	/**
	 * World length of one surface pixel along screen x, read from the current matrices.
	 */
	private float calcPixelSize() {
		Vector3f e1 = unproject(new Vector3f(1, 0, 0));
		e1.sub(unproject(new Vector3f(0, 0, 0)));
		return e1.length();
	}

	/**
	 * manual calculation of widget pixel size (in world size)
	 * 
	 * @return size of one pixel (approx)
	 */
	public float getPixelSize() {
		return m_PixelSize;
	}

	private void resetPick() {
		m_PickHandles = new Object[1000];
		m_NextPickHandle = 0;

	}

	/**
	 * Renders the pick colors into a small offscreen buffer around the given
	 * position and returns the pick handle found there.
	 * 
	 * @return the found pick handle or null
	 */
	public Object performPick(int x, int y, int pickTolerance) {

		resetPick();

		// Picking is called outside the display callback, so the context has to be made current
		// before any GL call, and is released at the end.
		getContext().makeCurrent();

		GL2 gl = getGL2();
		pushMatrixes(gl);
		// The pass narrows the viewport; it is restored with the matrices at the end.
		gl.glPushAttrib(GL2.GL_VIEWPORT_BIT);
		OffscreenOpenGL offscreenGL = null;

		try {
			resetOpenGlSettings(gl);

			gl.glEnable( GL2.GL_COLOR_MATERIAL );
	        gl.glMatrixMode( GL2.GL_MODELVIEW );
	        gl.glEnable( GL2.GL_LINE_SMOOTH );
	        gl.glHint( GL2.GL_LINE_SMOOTH_HINT, GL2.GL_NICEST );

			m_NextPickHandle = 0;
			
			// The buffer is square and centred on the cursor, e.g. a pickTolerance of 2 gives a
			// 5x5 buffer.
			int cursorFieldOfViewInPixel = 2 * pickTolerance + 1;
			int width = cursorFieldOfViewInPixel;
			int height = cursorFieldOfViewInPixel;

			offscreenGL = new OffscreenOpenGL(gl, width, height);

			offscreenGL.bind(gl);
			// Runs after bind so the view controller sets up the matrices for the offscreen pass,
			// before they are narrowed to the pick window.
			resetViewAndProjection(gl);
			
			// White is the "nothing here" value the pixel scan tests against. Lighting, blending
			// and multisampling are switched off below so that pick colours reach the buffer
			// unchanged.
			gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
			gl.glClear(GL2.GL_COLOR_BUFFER_BIT );
			
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glShadeModel(GL2.GL_FLAT);
			gl.glDisable(GL2.GL_TEXTURE_2D);
			gl.glDisable(GL2.GL_BLEND);
			gl.glDisable(GL2.GL_MULTISAMPLE);
			gl.glEnable(GL2.GL_COLOR_MATERIAL);

			gl.glViewport(0, 0, width, height);

			// Adjust the projection matrix to have the pick location aligned
			// with the center of the screen / offScreenBuffer

			float dx = -(x - getWidth() / 2);
			float dy = y - getHeight() / 2;

			// Converts widget pixels to surface pixels, which differ when the surface is scaled.
			dx *= getSurfaceWidth() / (float) getWidth();
			dy *= getSurfaceHeight() / (float) getHeight();

			float projectionMatrix[] = new float[16];
			gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, projectionMatrix, 0);
			// Zooms the projection so the small buffer covers only width x height surface pixels,
			// e.g. an 800 px surface and a 5 px buffer multiply m[0] by 160.
			projectionMatrix[0] *= (float)getSurfaceWidth() / width;
			projectionMatrix[5] *= (float)getSurfaceHeight() / height;
			
			// The translation is assigned, not added: 2*dx/width moves dx pixels in the small
			// buffer's normalized coordinates.
			projectionMatrix[12] = 2.0f * dx / width;
			projectionMatrix[13] = 2.0f * dy / height;

			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glLoadMatrixf(projectionMatrix, 0);

			if (m_RenderCallback != null) {
				m_RenderCallback.renderForPicking(this);
			}

			gl.glFlush();

			// 4 bytes per pixel, matching GL_RGBA with GL_UNSIGNED_BYTE.
			ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);

			gl.glReadPixels(0, 0, width, height, GL2.GL_RGBA,
					GL2.GL_UNSIGNED_BYTE, buffer);

			buffer.rewind();

			int bestHandleIndex = -1;
			for (int i = 0; i < width * height; i++) {
				
				int R, G, B, A;
				R = buffer.get() & 0xff;
				G = buffer.get() & 0xff;
				B = buffer.get() & 0xff;
				A = buffer.get() & 0xff;
				
				// Inverts the packing in setPickHandle: A holds bits 24-31, R 16-23, G 8-15, B
				// 0-7. The white clear colour (all bytes 0xFF) packs to 0xFFFFFFFF, i.e. -1, which
				// means no hit.
				int handleIndex = A << 24 | R << 16 | G << 8 | B;

				// Every non-background pixel overwrites the previous one, so the value kept is the
				// last hit in glReadPixels order (rows from the bottom). It is not the hit nearest
				// the centre.
				if (handleIndex != 0xFFFFFFFF) {
					bestHandleIndex = handleIndex;
				}

			}

			Object result = null;
			// Only indices registered during this pick pass map to a handle. Any other colour, or
			// no hit at all (-1), returns null.
			if (bestHandleIndex >= 0 && bestHandleIndex < m_NextPickHandle) {
				result = m_PickHandles[bestHandleIndex];
			}
			
			// Drops references to the handle objects once the result has been taken.
			resetPick();

			return result;
		} finally {
			// Also when renderForPicking throws: drawing goes back to the panel, the buffer's GL
			// objects are freed, viewport and matrices are restored and the context is released.
			if (offscreenGL != null) {
				offscreenGL.unbind(gl);
				offscreenGL.dispose(gl);
			}
			gl.glPopAttrib();
			popMatrixes(gl);
			getContext().release();
		}
	}

	// callback from entity renderer
	public void setPickHandle(Object pickHandle) {

		// Only valid during a pick pass: m_PickHandles is null until the first performPick. When
		// full, the array grows by a quarter, e.g. 1000 -> 1250.
		int ph_len = m_PickHandles.length;
		if (m_NextPickHandle >= ph_len) {
			Object newArray[] = new Object[ph_len + ph_len / 4];
			System.arraycopy(m_PickHandles, 0, newArray, 0, ph_len);
			m_PickHandles = newArray;
		}

		int pickHandleIndex = m_NextPickHandle++;
		m_PickHandles[pickHandleIndex] = pickHandle;

		GL2 gl = getGL2();
		gl.glColor4f(
				((pickHandleIndex >> 16) & 0xFF) / 255.0f, // R
				((pickHandleIndex >> 8) & 0xFF) / 255.0f, // G
				((pickHandleIndex >> 0) & 0xFF) / 255.0f, // B
				((pickHandleIndex >> 24) & 0xFF) / 255.0f); // A
		
	}

	public GL2 getGL2() {
		return (GL2) getGL();
	}
}
