/*
 * Describes a simulated probing scene that gives a start position, renders itself and reports
 * whether the probe is triggered at a machine position. It also holds shared probe sizes and
 * offsets, a static rotated-rectangle versus circle hit test, and a helper that draws the probe
 * shaft and ball.
 */
package brivatro.simulator;

import com.obladex.opengl.GL;
import com.obladex.opengl.GLShape;

public interface ProbeSimulator {

    // Safe z
    public static final double PROBE_SAFEZ = 80;
    public static final double PROBE_RADIUS = 3;

    // Probe offsets
    public static final double PROBE_XOFFSET = 1;
    public static final double PROBE_YOFFSET = 0.5;


    /**
     * Moves the circle centre into the rectangle's frame, rotates it by the negative of the angle
     * and folds it into one quadrant with abs, so bboxWidth and bboxLength act as half-extents;
     * e.g. w=2, h=1, radius=1 and a centre at (2.6, 1.6) pass both bounds and miss both bands,
     * then 0.36+0.36=0.72 ≤ 1 gives true.
     */
    static boolean rectCircInterset(double bboxX, double bboxY,
                                    double bboxWidth, double bboxLength,
                                    double cosAngle, double sinAngle,
                                    double x, double y, double radius) {

         double dx = x - bboxX;
         double dy = y - bboxY;

         double rx = dx * cosAngle + dy * sinAngle;
         double ry = dx * -sinAngle + dy * cosAngle;

         rx = Math.abs(rx);
         ry = Math.abs(ry);

         double w = bboxWidth;
         double h = bboxLength;

         // Beyond the box grown by the radius on either axis, no contact is possible.
         if (rx > (w + radius)) {
             return false;
         }
         if (ry > (h + radius)) {
             return false;
         }

         // Inside either band the circle overlaps an edge, so only the corner case remains after
         // these checks.
         if (rx < w) {
             return true;
         }
         if (ry < h) {
             return true;
         }


         return sqr(rx - w) + sqr(ry - h) <= sqr(radius);
    }

    private static double sqr(double x) {
        return x * x;
    }


    // Start position
    double[] getStartPos();

    // Render the simulated scene
    void renderAll(GL gl, double[] machPos);

    // Probe state
    boolean getProbeState(double[] machPos);

    // helper draw probe
    static void renderProbe(GL gl,
                            double ballRadius,
                            double[] machPos,
                            double xOffset,
                            double yOffset,
                            boolean  mirror) {

        // Draw probe shaft
        gl.glPushMatrix();
        {
            // The shaft starts PROBE_RADIUS above the machine position and draws no offset, unlike
            // the ball.
            gl.glTranslatef((float)machPos[0],
                            (float)machPos[1],
                            (float)(machPos[2] + PROBE_RADIUS));
            gl.glColor3f(0.5f, 0.5f, 0.5f);
            GLShape.createCylinder((float)(ballRadius/2),
                            (float)(ballRadius/2),
                            100, 16, 1).render(gl);
            // Moves by 100, the length passed to the cylinder, to draw the disk there.
            gl.glTranslatef(0, 0, 100);
            GLShape.createDisk((float)(ballRadius/2), 16).render(gl);
        }
        gl.glPopMatrix();


        // Draw ball bit
        gl.glPushMatrix();
        {
            gl.glTranslatef((float)machPos[0],
                            (float)machPos[1],
                            (float)(machPos[2] + PROBE_RADIUS));
            // Mirror negates both offsets, placing the ball on the opposite side of the shaft.
            if (mirror) {
                gl.glTranslatef((float)-xOffset,
                                (float)-yOffset,
                                0);
            } else {
                gl.glTranslatef((float)xOffset,
                                (float)yOffset,
                                0);
            }
            gl.glColor3f(1, 0, 0);
            GLShape.createSphere((float)ballRadius, 16, 16).render(gl);
        }
        gl.glPopMatrix();
    }

}
