/*
 * On a left-button press, turns the sketch's highlighted point shape into a G1 linear move line
 * and passes it to the CamGen instance. Segment shapes (those with a second vertex) and presses
 * with nothing highlighted add nothing.
 */
package ellelio;

import java.awt.event.MouseEvent;

import javax.swing.text.Document;

import org.joml.Vector3f;

public class RouteTool extends Command {


    SketchView m_Sketch;
    Document m_GCode;
    CamGen m_CamGen;

    public RouteTool(CamGen camGen, Document gCode, SketchView sketch, Command parent) {
        super(parent);
        m_Sketch = sketch;
        m_GCode = gCode;
        m_CamGen = camGen;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        if (isRightButton(e))
            return;


        SketchView.Shape hilite = m_Sketch.getHilite();
        if (hilite!=null) {
            Vector3f routePoint = null;

            // only single vertex shapes (points) yield a route target
            if (hilite.m_Vtx1 == null)  {
                routePoint = new Vector3f(hilite.m_Vtx0);
            }

            if (routePoint != null) {
                // Only X and Y are written, each passed through formatAW; the point's z is not
                // used.
                String gcodeline = "G1 X " + m_CamGen.formatAW(routePoint.x) + "Y " + m_CamGen.formatAW(routePoint.y);
                m_CamGen.addGcode(gcodeline);
            }
        }
    }
}
