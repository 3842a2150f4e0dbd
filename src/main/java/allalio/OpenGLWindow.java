package allalio;

import com.jogamp.opengl.GL2;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import ellelio.OpenGlPanel;
import ellelio.ViewControlTool;
import obladex.gcode.FilePos;

/**
 * A window showing a height map in 3D in ellelio's OpenGlPanel, turned and zoomed by its ViewControlTool.
 */
public class OpenGLWindow implements Runnable, OpenGlPanel.OpenGlPanelRenderer {
	/**
	 * Volatile: maps come from the simulation thread and are drawn on the render thread.
	 */
	private volatile GLShape m_HeightMap;
	private final OpenGlPanel m_Panel;
	private final JFrame m_Frame;

	public OpenGLWindow(GLShape heightMap) {
		m_HeightMap = heightMap;
		ViewControlTool viewControlTool = new ViewControlTool(null);
		// turned 30 degrees and tilted back 60, so the map is seen from the front left and above
		m_Panel = new OpenGlPanel(this, panel -> {
			viewControlTool.setupViewMatrixes(panel);
			panel.getGL2().glRotatef(-60, 1, 0, 0);
			panel.getGL2().glRotatef(-30, 0, 0, 1);
		});
		m_Panel.addMouseListener(viewControlTool);
		m_Panel.addMouseMotionListener(viewControlTool);
		m_Panel.addMouseWheelListener(viewControlTool);
		// redrawn on demand only: a large map is slow to draw on a software renderer
		m_Panel.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				m_Panel.repaint();
			}
		});
		m_Panel.addMouseWheelListener(e -> m_Panel.repaint());
		m_Panel.setBackground(Color.black);
		m_Frame = new JFrame("Height map");
		m_Frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		m_Frame.add(m_Panel);
		m_Frame.setSize(800, 600);
	}

	/**
	 * Shows the window.
	 */
	@Override
	public void run() {
		SwingUtilities.invokeLater(() -> m_Frame.setVisible(true));
	}

	/**
	 * MachSimulator.SimuListener's call: shows the new map; the file position is not used.
	 */
	public void updateHeightMap(GLShape heightMap, FilePos pos) {
		m_HeightMap = heightMap;
		m_Panel.repaint();
	}

	@Override
	public void viewChanged(OpenGlPanel panel, boolean projectionChanged) {
	}

	@Override
	public void renderForDisplay(OpenGlPanel panel) {
		GL2 gl = panel.getGL2();
		GLShape map = m_HeightMap;
		if (map != null) {
			// scaled to 160 units, which the default zoom of ViewControlTool shows whole, and centred
			float s = 160 / Math.max(Math.max(map.m_Width, map.m_Depth), 1);
			// light from the front left and above the map, whatever the view
			gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, new float[] { -1, -2, 3, 0 }, 0);
			gl.glPushMatrix();
			gl.glScalef(s, s, s);
			// the scale must not change the lighting
			gl.glEnable(GL2.GL_NORMALIZE);
			gl.glTranslatef(-map.m_Width / 2, -map.m_Depth / 2, 0);
			gl.glColor3f(0.5f, 0.5f, 0.5f);
			map.render(gl);
			gl.glPopMatrix();
		}
		panel.renderAxisIndicators();
	}

	@Override
	public void renderForPicking(OpenGlPanel panel) {
	}
}
