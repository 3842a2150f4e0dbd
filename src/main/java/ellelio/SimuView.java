/*
 * Draws the latest height map from the machine simulator in grey, plus the panel's axis
 * indicators; view changes and picking do nothing. The volatile field lets a map stored by
 * updateHeightMap on another thread be seen by rendering.
 */
package ellelio;

import com.jogamp.opengl.GL2;

import obladex.gcode.FilePos;

import allalio.GLShape;
import allalio.MachSimulator;

public class SimuView implements OpenGlPanel.OpenGlPanelRenderer, MachSimulator.SimuListener {
    private volatile GLShape m_HeightMap;

    @Override
    public void viewChanged(OpenGlPanel panel, boolean projectionChanged) {

    }

    @Override
    public void renderForDisplay(OpenGlPanel panel) {
        GL2 gl = panel.getGL2();

        if (m_HeightMap!=null) {
            gl.glColor3f(0.5f, 0.5f, 0.5f);
            m_HeightMap.render(gl);
        }

        panel.renderAxisIndicators();
    }

    @Override
    public void renderForPicking(OpenGlPanel panel) {

    }

    @Override
    public void updateHeightMap(GLShape heightMap, FilePos pos) {
        // The file position is ignored; only the newest map is kept.
        m_HeightMap = heightMap;
    }
}
