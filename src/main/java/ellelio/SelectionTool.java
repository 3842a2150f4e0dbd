/*
 * Implements click and rubber-band selection over the SketchView. Mouse moves pick the shape under
 * the cursor and highlight it. A press records the start event and selects the highlighted shape.
 * Drags rebuild a translucent box and outline from four unprojected corners. A release either
 * box-selects between start and end or, for a click on empty space without Shift, clears the
 * selection; m_StartEvent carries the drag origin between these calls and is reset on release.
 */
package ellelio;

import java.awt.Point;
import java.awt.event.MouseEvent;

import org.joml.Vector3f;

public class SelectionTool extends Command {

    protected SketchView m_Sketch;
    private MouseEvent m_StartEvent;
    private SketchView.Shape m_Picked;

    public SelectionTool(Command parent, SketchView sketch) {
        super(parent);
        m_Sketch = sketch;
    }

    @Override
    public void unselected() {
        m_Sketch.clearSelection();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        super.mouseDragged(e);
        if (isRightButton(e))
            return;
        // Fallback for a drag that arrives without a recorded press, so the box starts at this
        // point.
        if (m_StartEvent==null)
            m_StartEvent = e;

        OpenGlPanel panel = (OpenGlPanel) e.getSource();


        panel.getContext().makeCurrent();

        Point p1 = m_StartEvent.getPoint();
        Point p2 = e.getPoint();
        Vector3f sp1 = panel.unproject(new Point(p1.x, p1.y));
        // Crossing the x and y of both points gives the other two corners, so the box stays
        // aligned to the screen whichever way the drag goes.
        Vector3f sp2 = panel.unproject(new Point(p2.x, p1.y));
        Vector3f sp3 = panel.unproject(new Point(p2.x, p2.y));
        Vector3f sp4 = panel.unproject(new Point(p1.x, p2.y));

        GlShape frame = GlShape.createLines(sp1, sp2, sp2, sp3, sp3, sp4, sp4, sp1);
        GlShape box = GlShape.createPolygon(new Vector3f(1,0,0), sp1, sp2, sp3, sp4);
        // A rightward drag sets selectAll, which boxSelect treats as needing both segment ends
        // inside; leftward needs one. Example: start x 100, current x 60 gives false.
        boolean selectAll = m_StartEvent.getX() < e.getX();
        m_Sketch.setSelectionBox(selectAll, box, frame);

        System.out.println("---------------------");
        System.out.println(sp1);
        System.out.println(sp2);
        System.out.println(sp3);
        System.out.println(sp4);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        if (isRightButton(e))
            return;
        if (m_StartEvent!=null) {
            OpenGlPanel panel = (OpenGlPanel) e.getSource();
            boolean selectAll = m_StartEvent.getX() < e.getX();
            if (!e.getPoint().equals(m_StartEvent.getPoint()))
                m_Sketch.boxSelect(selectAll, m_StartEvent, e, panel::projectToPoint);
            else if (m_Picked==null && !e.isShiftDown())
                m_Sketch.clearSelection();

            m_StartEvent = null;
        }
        // Removes the rubber band after every left-button release.
        m_Sketch.setSelectionBox(false, null, null);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        OpenGlPanel panel = (OpenGlPanel) e.getSource();
        SketchView.Shape c = (SketchView.Shape) panel.performPick(e.getX(), e.getY(), 2);
        m_Sketch.hilite(c);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        m_StartEvent = e;

        m_Picked = m_Sketch.getHilite();
        if (m_Picked!=null)
            m_Sketch.select(m_Picked);


    }

}
