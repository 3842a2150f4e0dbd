/*
 * Loads a DXF resource into paths, turns every path segment and every vertex into a pickable
 * Shape, and draws them with selection, hover highlight and a rubber-band box. The constructor
 * reads the file; the Shape list is built on the first viewChanged with a changed projection, and
 * its GL geometry is rebuilt on each such call because widths scale with the panel's pixel size.
 * Display, picking, selection and box selection all iterate m_Shapes, so viewChanged must have run
 * first. The selection tool drives highlight, box and selection state through the public methods.
 */
package ellelio;

import com.jogamp.opengl.GL2;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.joml.Vector2d;
import org.joml.Vector2f;
import org.joml.Vector3d;
import org.joml.Vector3f;

public class SketchView implements OpenGlPanel.OpenGlPanelRenderer {


    /**
     * Filled in viewChanged: for each path, its segment Shapes followed by one point Shape per
     * vertex.
     */
    private List<Shape> m_Shapes;
    private List<Path> m_Paths;
    /**
     * Shape under the cursor, drawn in yellow over the rest; null when nothing is picked.
     */
    private Shape m_Hilite;
    private GlShape m_SelectionFrame;
    private GlShape m_SelectionBox;
    /**
     * Chooses the bluish box colour when true and the orange one when false.
     */
    private boolean m_SelectAll;

    public SketchView() {
        m_Paths = readInDxfFile();
    }

    public List<Path> getPaths() {
        return m_Paths;
    }

    static Vector2d toVector2d(Vector3d src) {
        return new Vector2d(src.x,src.y);
    }

    /**
     * Sign of the 2D cross product of (b minus a) and (p minus a), ignoring z: 1 when p lies left
     * of the directed line a to b, -1 when right, 0 when collinear. Example: a (0,0), b (1,0), p
     * (0,1) gives 1.
     */
    public static int side(Vector3d a, Vector3d b, Vector3d p) {
        double crossProduct = (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
        if (crossProduct > 0)
            return 1;
        if (crossProduct < 0)
            return -1;
        return 0;
    }


    /**
     * Converts each LINE, CIRCLE and ARC of the model space into a pair of vertices with bulge and
     * feeds them to a PathParser, which returns the assembled paths. The exact-class checks skip
     * every other entity type, subclasses included. handleSeq gives every vertex a distinct,
     * increasing handle.
     */
    private List<Path> readInDxfFile() {
        DxfFile dxfFile = new DxfFile(getClass().getResourceAsStream("test9.dxf"));
        int handleSeq=0;
        PathParser parser = new PathParser(0.01F);
        for (DxfFile.GraphicalEntity entity : dxfFile.getModelSpace()) {
            Vector3d extDir = entity.getExtDir();
            // Only a warning; the entity is still converted, and only the sign of the z component
            // is used below.
            if (extDir.x != 0 || extDir.y != 0)
                System.err.println("extrude dir " + extDir + " not alligned with z-axis, this is not supported");
            if (entity.getClass()==DxfFile.Line.class) {
                DxfFile.Line line = (DxfFile.Line)entity;
                Vector3d s = line.getStartPoint();
                Vector3d e = line.getEndPoint();
                // A negative z extrusion flips the entity's x axis in the DXF arbitrary axis
                // scheme, so negating x puts the points back in world coordinates.
                if (extDir.z<0) { // mirror
                    s.x = - s.x;
                    e.x = - e.x;
                }
                // Bulge 0 on the start vertex marks a straight segment.
                parser.addSegment(new Path.Vertex(handleSeq++, s, 0.0), new Path.Vertex(handleSeq++, e, 0));
            }
            else if (entity.getClass()==DxfFile.Circle.class) {
                DxfFile.Circle circle = (DxfFile.Circle)entity;
                Vector3d c = circle.getCenter();
                double radius = circle.getRadius();
                if (extDir.z<0) // mirror
                    c.x = - c.x;
                Vector3d pt0 = new Vector3d(c);
                Vector3d pt1 = new Vector3d(c);
                // pt0 and pt1 are the right and left ends of the horizontal diameter.
                pt0.x +=radius;
                pt1.x -=radius;
                // a full circle is stored as two half arcs (bulge 1)
                parser.addSegment(new Path.Vertex(handleSeq++, pt0, 1), new Path.Vertex(handleSeq++, pt1, 0.0));
                parser.addSegment(new Path.Vertex(handleSeq++, pt1, 1), new Path.Vertex(handleSeq++, pt0, 0.0));
            }
            else if (entity.getClass()==DxfFile.Arc.class) {
                DxfFile.Arc arc = (DxfFile.Arc)entity;

                Vector3d c = arc.getCenter();
                double radius = arc.getRadius();
                double startAngle = Math.toRadians(arc.getStartAngle());
                double endAngle = Math.toRadians(arc.getEndAngle());
                // Endpoints relative to the centre; DXF arc angles are in degrees and run
                // counter-clockwise from +x.
                Vector3d s = new Vector3d(radius * Math.cos(startAngle), radius * Math.sin(startAngle), 0);
                Vector3d e = new Vector3d(radius * Math.cos(endAngle), radius * Math.sin(endAngle), 0);

                if (extDir.x != 0 || extDir.y != 0)
                    System.out.println("extrude dir " + extDir + " not alligned with z-axis, this is not supported");
                // The centre and both relative endpoints are mirrored before the endpoints are
                // moved onto the centre.
                if (extDir.z<0) {// mirror
                    c.x =  - c.x;
                    s.x =  - s.x;
                    e.x =  - e.x;
                }
                s.add(c);
                e.add(c);

                // After these steps mid is the chord midpoint minus the centre, so its length is
                // the centre's distance from the chord.
                Vector3d mid = new Vector3d(e);
                mid.sub(s);
                double chordLen = mid.length();
                mid.mul(0.5);
                mid.add(s);
                mid.sub(c);
                // Bulge is sagitta over half chord. Example: radius 1, angles 0 to 90: chord
                // 1.414, apothem 0.707, bulge 0.293 / 0.707 = 0.414. Past 180 degrees the centre
                // lies beyond the chord, so the sagitta is radius plus apothem.
                boolean large = ((arc.getEndAngle() - arc.getStartAngle()) % 360 + 360) % 360 > 180;
                double apothem = mid.length();
                double bulge =  (radius + (large ? apothem : -apothem)) /  (0.5 * chordLen);
                // The sign follows the side of the chord the centre lies on, the other side past
                // 180 degrees.
                int side = side(s,e,c);
                // Example: start 0, end 90 around the origin: side((1,0),(0,1),(0,0)) is 1 and the
                // sweep is not large, so bulge stays +0.414, a counter-clockwise arc.
                if (side<0 != large)
                    bulge = -bulge;
                parser.addSegment(new Path.Vertex(handleSeq++, s, bulge), new Path.Vertex(handleSeq++, e, 0.0));
            }
        }


        return parser.getPaths();

    }

    public void xxx() {
    }


    /**
     * Appends x, y, z floats: begin, then end for a straight segment, or for an arc 17 points
     * rotated from begin about the centre in 16 equal steps; uses the same centre construction as
     * createCappedShape.
     */
    void createPoints(ArrayList<Float> result, Path.Vertex begin, Path.Vertex end) {
        result.add((float)begin.x);
        result.add((float)begin.y);
        result.add((float)begin.z);

        double bulge = begin.getBulge();

        if (bulge==0.0) {
            result.add((float) end.x);
            result.add((float) end.y);
            result.add((float) end.z);
        }
        else {
            // endToStart holds half the vector from begin to end, so chordLen is the half-chord.
            Vector3f endToStart = new Vector3f(end);
            endToStart.sub(new Vector3f(begin));
            endToStart.mul(0.5f);
            double chordLen = endToStart.length();
            // Bulge is tan(theta/4), so theta is the swept angle and radius is half-chord over
            // sin(theta/2). Example: bulge 1 gives theta 180 degrees and radius equal to the
            // half-chord.
            double theta = 4 * Math.atan( Math .abs(bulge) ) ;
            double radius = chordLen / Math.sin(theta/2.0);
            // The chord's normal rotated +90 degrees in the xy-plane, scaled by radius minus
            // sagitta (bulge times half-chord), the centre's distance from the chord midpoint; for
            // bulge above 1 this is negative and puts the centre on the other side.
            Vector3f point = new Vector3f( -endToStart.y, endToStart.x, 0);
            point.normalize();
            point.mul((float)(radius-Math.abs(bulge)*chordLen));
            Vector3d center = new Vector3d(begin);
            center.add(endToStart);

            // Positive bulge puts the centre left of begin to end, so the arc runs
            // counter-clockwise.
            if (bulge>0.0)
                center.add(point);
            else
                center.sub(point);

            int numFacettes = 16;
            Vector3d relPoint = new Vector3d(begin);
            relPoint.sub(center);
            // Each step rotates relPoint by theta/16, clockwise when bulge is negative; the last
            // of the 17 points lands on end up to rounding.
            double cosVal = Math.cos(theta/numFacettes);
            double sinVal = Math.sin(theta/numFacettes);
            if (bulge<0.0)
                sinVal= -sinVal;
            Vector3d p = new Vector3d();
            for (int i=0; i<numFacettes+1; i++) {
                p.set(center);
                p.add(relPoint);
                result.add((float)(p.x));
                result.add((float)(p.y));
                result.add((float)p.z);

                double x = relPoint.x;
                relPoint.x = relPoint.x * cosVal - relPoint.y * sinVal;
                relPoint.y = x * sinVal + relPoint.y * cosVal;
            }


        }
    }

    /**
     * Returns a filled outline of the given width: a capped straight line, or a capped arc
     * starting at begin about the centre found as in createPoints, with a signed sweep in degrees.
     * Only x and y reach the arc, as both points become Vector2f.
     */
    public static GlShape createCappedShape(Path.Vertex begin, Path.Vertex end, float lineWidth) {

        double bulge = begin.getBulge();

        if (bulge==0.0) {
            return GlShape.createCappedLine(new Vector3f(begin), new Vector3f(end), lineWidth, 16);
        }
        else
        {
            Vector3f endToStart = new Vector3f(end);
            endToStart.sub(new Vector3f(begin));
            endToStart.mul(0.5f);
            double chordLen = endToStart.length();
            double theta = 4 * Math.atan( Math .abs(bulge) ) ;
            double radius = chordLen / Math.sin(theta/2.0);
            Vector3f point = new Vector3f( -endToStart.y, endToStart.x, 0);
            point.normalize();
            point.mul((float)(radius-Math.abs(bulge)*chordLen));
            Vector3d center = new Vector3d(begin);
            center.add(endToStart);

            if (bulge>0.0)
                center.add(point);
            else
                center.sub(point);

            return GlShape.createCappedArc(new Vector2f(center), new Vector2f( begin), 16, 8, (float)Math.toDegrees(Math.signum(bulge) * theta), lineWidth);
        }
    }

    @Override
    public void renderForDisplay(OpenGlPanel panel) {
        GL2 gl = panel.getGL2();

        // With depth testing off, draw order decides what stays on top: shapes, then the hover
        // highlight, then the selection box and frame.
        gl.glDisable(GL2.GL_DEPTH_TEST);
        gl.glPushMatrix();


        gl.glEnable (GL2.GL_COLOR_MATERIAL);

        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glColor4f(0,0,0, 1);

        gl.glEnable(GL2.GL_LINE_SMOOTH);
        gl.glHint(GL2.GL_LINE_SMOOTH_HINT, GL2.GL_NICEST);

        gl.glLineWidth((float)(1 * panel.getPixelScale()));
        // Selected shapes draw their wider highlight geometry in blue; unselected ones draw the
        // thin stroke in dark grey.
        for (Shape sh: m_Shapes) {
            if ( sh.m_Selected) {
                gl.glColor3f(0,0,1);
                sh.m_Hilite.render(gl);
            }
            else {
                gl.glColor3f(0.2f,0.2f, 0.2f);
                sh.m_Shape.render(gl);
            }
        }

        if (m_Hilite!=null) {
                gl.glColor3f(1,1,0.2f);
                m_Hilite.m_Hilite.render(gl);
        }

        if (m_SelectionBox!=null) {
            if (m_SelectAll)
                gl.glColor4f(0.4f, 0.4f,0.8f, 0.5f);
            else
                gl.glColor4f(0.8f, 0.53f,0.4f, 0.5f);
            m_SelectionBox.render(gl);
            gl.glColor3f(0.2f, 0.2f,0.4f);
            m_SelectionFrame.render(gl);
        }

        gl.glPopMatrix();
        panel.renderAxisIndicators();

    }

    private void renderDebugPoint(GL2 gl, Vector3d p, float sz, float radius) {
        gl.glPushMatrix();
        gl.glTranslatef((float) p.x, (float) p.y, (float) p.z);
        GlShape.createDisk(sz, 4).render(gl);
        gl.glPopMatrix();
    }

    /**
     * Each shape's wider highlight geometry is rendered under its own pick handle, so the pick
     * area is larger than the visible stroke; performPick in SelectionTool returns that Shape.
     */
    @Override
    public void renderForPicking(OpenGlPanel panel) {
        GL2 gl = panel.getGL2();
        gl.glDisable(GL2.GL_DEPTH_TEST);
        gl.glPushMatrix();
        for (Shape shape: m_Shapes) {
            panel.setPickHandle(shape);
            shape.m_Hilite.render(gl);
        }

        gl.glPopMatrix();
        panel.renderAxisIndicators();
    }

    @Override
    public void viewChanged(OpenGlPanel panel, boolean projectionChanged) {
        // Geometry sizes depend on the pixel size, so they are rebuilt only when the projection
        // changed.
        if (projectionChanged) {

            float sz = panel.getPixelSize();

            if (m_Shapes == null) {
                m_Shapes = new LinkedList<>();
                for (Path path : m_Paths) {
                    // For a closed path, starting from the last vertex adds the closing segment
                    // last to first; an open path uses its first vertex only as a segment end.
                    Path.Vertex prevVtx=null;
                    if (path.isClosed())
                        prevVtx=path.getLast();
                    for (Path.Vertex vertex : path.getVertices()) {
                        if (prevVtx!=null)
                            m_Shapes.add(new Shape(path, prevVtx, vertex));
                        prevVtx = vertex;
                    }
                    // Point Shapes have m_Vtx1 null; RouteTool and boxSelect tell points from
                    // segments by that null.
                    for (Path.Vertex vertex : path.getVertices() )
                    {
                        m_Shapes.add(new Shape(path, vertex, null));
                    }
                }
            }

            for (Shape shape : m_Shapes) {
                Path.Vertex v0 =shape.m_Vtx0;
                Path.Vertex v1 =shape.m_Vtx1;
                // Points draw nothing in normal display and only a disk scaled by 7 pixel sizes
                // when highlighted or picked; segments get a stroke 2 pixel sizes wide and a
                // highlight 5 wide.
                if (v1 == null) {
                    shape.m_Shape = GlShape.createNullShape();
                    shape.m_Hilite = GlShape.createDisk(new Vector3f(v0),7*sz, 16);
                }
                else {
                    shape.m_Shape = createCappedShape(v0, v1, 2*sz);
                    shape.m_Hilite = createCappedShape(v0, v1, 5 *sz);
                }
            }
        }
    }


    /**
     * Adds to the selection without clearing other shapes.
     */
    public void select(Shape shape) {
        shape.m_Selected = true;
    }

    public void clearSelection() {
        for (Shape sh: m_Shapes)
            sh.m_Selected = false;
    }

    /**
     * New list in m_Shapes order; empty when nothing is selected.
     */
    public List<Shape> getSelected() {
        List<Shape> selected = new LinkedList<>();
        for (Shape sh: m_Shapes)
            if (sh.m_Selected)
                selected.add(sh);
        return selected;
    }

    /**
     * Null clears the highlight.
     */
    public void hilite(Shape shape) {
        m_Hilite = shape;
        if (shape!=null && shape.m_Shape==null) {
            System.out.println("HUUHAA");
        }
    }

    public Shape getHilite() {
        return m_Hilite;
    }

    /**
     * A null box turns the rubber band off; when box is non-null, renderForDisplay draws frame
     * too, so both are set together.
     */
    public void setSelectionBox(boolean selectAll, GlShape box, GlShape frame) {
        m_SelectAll=selectAll;
        m_SelectionBox = box;
        m_SelectionFrame = frame;

    }

    /**
     * Inclusive test against the rectangle spanned by p1 and p2 in any corner order. Example: p1
     * (50,80), p2 (10,20) gives x 10 to 50 and y 20 to 80, so (10,50) is inside.
     */
    private boolean inBox (Point p, Point p1, Point p2) {

        int minX,maxX,minY,maxY;
        if (p1.x>p2.x) {
            minX  = p2.x;
            maxX  = p1.x;
        }
        else {
            minX  = p1.x;
            maxX  = p2.x;
        }
        if (p1.y>p2.y) {
            minY  = p2.y;
            maxY  = p1.y;
        }
        else {
            minY  = p1.y;
            maxY  = p2.y;
        }

        return minX<=p.x && p.x <=maxX && minY<=p.y && p.y<=maxY;
    }

    /**
     * Projects both ends of every segment to screen points through transformer and tests them
     * against the drag rectangle. Point Shapes are skipped, and shapes already selected stay
     * selected.
     */
    public void boxSelect(boolean selectAll, MouseEvent start, MouseEvent end, Transform transformer) {
        Point p1 = start.getPoint();
        Point p2 = end.getPoint();

        for (Shape shape : m_Shapes) {
            Path.Vertex v0 = shape.m_Vtx0;
            Path.Vertex v1 = shape.m_Vtx1;
            if (v1 == null)
                continue;
            boolean inside0 = inBox( transformer.transform(new Vector3f(v0)), p1, p2);
            boolean inside1 = inBox( transformer.transform(new Vector3f(v1)), p1, p2);
            // selectAll requires both ends inside the box, otherwise one end suffices
            if (selectAll && inside0 && inside1||  !selectAll && (inside0 || inside1))
                select(shape);
        }

    }

    /**
     * Maps a world position to a screen point; SelectionTool passes panel::projectToPoint.
     */
    public interface Transform {
        Point transform(Vector3f v);
    }

    /**
     * One pickable item: a segment from m_Vtx0 to m_Vtx1, or a single point when m_Vtx1 is null.
     * m_Shape and m_Hilite stay null until viewChanged fills them.
     */
    static class Shape {
        boolean m_Selected;
        GlShape m_Shape;
        GlShape m_Hilite;
        Path  m_Path;
        Path.Vertex m_Vtx0,m_Vtx1;

        Shape(Path path, Path.Vertex v0, Path.Vertex v1) {
            m_Path =path;
            m_Vtx0 =v0;
            m_Vtx1= v1;

        }
    }

}
