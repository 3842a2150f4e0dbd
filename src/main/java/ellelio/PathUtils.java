/*
 * Planar geometry for paths whose vertices carry a bulge: the ratio of an arc's sagitta to half
 * its chord, for the edge leaving that vertex, with zero meaning a straight edge. It turns bulges
 * into arc midpoints and centers, finds a closed path's winding and whether a point lies inside,
 * and intersects lines, circles and arcs. Arc intersections are found on full circles from Circle,
 * then kept where isPointOnArc accepts them. Only x and y are used; z is dropped when vertices
 * become Vector2d.
 */
package ellelio;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.joml.Vector2d;
import org.joml.Vector3d;


public class PathUtils
{
    public static double ZERO_TOLERANCE = 0.00000001;

    /**
     * Offsets the chord midpoint along the chord's right-hand normal by bulge times half the
     * chord, which is the sagitta. Example: pa (0,0), pb (2,0) and bulge 1 give bisector (1,0),
     * normal (0,-1) and mid (1,-1); bulge 0 returns the chord midpoint.
     */
    public static Vector2d calcArcMidPoint(Vector2d pa, Vector2d pb, double bulge)
    {
        Vector2d bisector = new Vector2d(pb);
        bisector.sub(new Vector2d(pa));
        bisector.mul(0.5);
        double length = bisector.length();
        Vector2d perpandicular = new Vector2d(bisector.y, -bisector.x);
        perpandicular.normalize();
        perpandicular.mul(bulge * length);
        Vector2d mid = new Vector2d(pa);
        mid.add(bisector);
        mid.add(perpandicular);
        return mid;
    }

    /**
     * With half chord L, d is the radius L(1+b²)/(2b); the check after it only prints. pm has
     * length L, so scaling by d/L−b moves the center radius minus sagitta from the chord midpoint,
     * left of p0→p1 for positive bulge. Example: (0,0) to (2,0) with bulge 0.5 gives L 1, d 1.25
     * and center (1,0.75), which is 1.25 from both ends.
     */
    public static Vector2d calcArcCenter(Vector3d p0, Vector3d p1, double bulge)
    {
        Vector2d pa = new Vector2d(p1);
        pa.sub(new Vector2d(p0));
        pa.mul(0.5);
        double length = pa.length();
        double b = Math.abs(bulge);
        double d = 0.5 * (length / b + b * length);
        if (Math.abs(d - (length / Math.sin(4 * Math.atan(Math.abs(bulge)) / 2))) > ZERO_TOLERANCE)
            System.err.println("BUG in getBulgeCenter() radius calculation");
        Vector2d pm = new Vector2d(pa.y, -pa.x);
        pm.mul(-(d / length - b));
        Vector2d center = new Vector2d(p0);
        center.add(pa);
        if (bulge > 0)
            center.add(pm);
        else
            center.sub(pm);
        return center;
    }

    // signed area of the polygon through vertices and arc midpoints
    static boolean isClockwise(Path path)
    {
        // The path must be closed because the first edge runs from the last vertex to the first.
        // Each edge adds its arc midpoint and end vertex, so an arc counts as two chords, and the
        // shoelace sum is negative for clockwise winding with y pointing up.
        if (!path.isClosed())
            throw new IllegalArgumentException("Path not closed");
        Path.Vertex last = path.getLast();
        LinkedList<Vector2d> vertices = new LinkedList<Vector2d>();
        for (Path.Vertex v : path.getVertices())
        {
            Vector2d v0 = new Vector2d(last);
            Vector2d v1 = new Vector2d(v);
            Vector2d midpoint = calcArcMidPoint(v0, v1, last.getBulge());
            vertices.add(midpoint);
            vertices.add(v1);
            last = v;
        }
        double area = 0;
        Vector2d pa = vertices.getLast();
        for (Vector2d pb : vertices)
        {
            area += (pa.x * pb.y - pa.y * pb.x) / 2;
            pa = pb;
        }
        return area < 0;
    }

    public static int pointSide(Line line, Vector2d point)
    {
        return pointSide(line.v0, line.v1, point);
    }

    /**
     * Returns the sign of the cross product of the line direction and P−lineV0: 1 left of
     * lineV0→lineV1, −1 right, and 0 only exactly on the line. Example: line (0,0)→(1,0) and P
     * (0,1) give dot 1.
     */
    public static int pointSide(Vector2d lineV0, Vector2d lineV1, Vector2d P)
    {
        Vector2d v0 = new Vector2d(lineV1);
        v0.sub(lineV0);
        Vector2d vP = new Vector2d(P);
        vP.sub(lineV0);
        Vector2d perp = new Vector2d(-v0.y, v0.x);
        double dot = perp.dot(vP);
        System.out.println("pointVector   " + vP);
        System.out.println("perpendicular " + perp);
        if (dot > 0)
            return 1;
        if (dot < 0)
            return -1;
        return 0;
    }

    /**
     * Meant for P already on the arc's circle, where a point lies on the arc exactly when it is on
     * the arc's side of the chord; the dot with the chord's perpendicular gives that side, flipped
     * by ccw. A dot within ZERO_TOLERANCE of zero, as at the arc ends, counts as on the arc.
     */
    public static boolean isPointOnArc(Arc arc, Vector2d P)
    {
        Vector2d v0 = new Vector2d(arc.v1).sub(arc.v0).perpendicular();
        Vector2d vP = new Vector2d(P).sub(arc.v0);

        if (VisualDebugger.DEBUG)
        {
            System.out.printf("v0 %5.1f %5.1f \n", arc.v0.x, arc.v0.y);
            System.out.printf("v1 %5.1f %5.1f \n", arc.v1.x, arc.v1.y);
            System.out.printf("P  %5.1f %5.1f \n", P.x, P.y);

            GlShape.Color color = (debug++ == 0)
                    ? GlShape.Color(1f, 1f, 0)
                    : GlShape.Color(0f, 1f, 1f);
            VisualDebugger.m_Debugger.addVector(Path.Vector3f(arc.v0), Path.Vector3f(vP), 10, color, 0.1f);
            VisualDebugger.m_Debugger.addVector(Path.Vector3f(arc.v0), Path.Vector3f(v0), 10, color, 0.1f);
        }

        double dot = v0.dot(vP);
        if (Math.abs(dot) < ZERO_TOLERANCE)
            return true;
        return (dot < 0) ^ arc.ccw;
    }
    static int debug = 0;

    /**
     * D2 is the squared center distance, R the radius difference and r the radius sum. Coincident
     * equal circles, one circle strictly inside the other, and circles apart all give an empty
     * list.
     */
    public static ArrayList<Vector2d> intersect(Circle c1, Circle c2)
    {
        ArrayList<Vector2d> pointList = new ArrayList<Vector2d>();
        Vector2d p1 = c1.center;
        Vector2d p2 = c2.center;
        double r1 = c1.radius;
        double r2 = c2.radius;
        Vector2d d = new Vector2d(p2);
        d.sub(p1);
        double D2 = d.lengthSquared();
        double R = r1 - r2;
        double R2 = R * R;
        double r = r1 + r2;
        if (D2 < ZERO_TOLERANCE && Math.abs(R) < ZERO_TOLERANCE)
            return pointList;
        if (D2 < R2)
            return pointList;
        if (D2 > r * r)
            return pointList;
        double a, h;
        Vector2d p;
        if (D2 < r * r)
        {
            // a is the fraction of d from p1 to the common chord, and h is half that chord as a
            // fraction of |d|, since perp has length |d|. Example: centers (0,0) and (2,0), both
            // radius 2, give a 0.5, h √0.75 and points (1,±1.732).
            if (R2 < D2)
            {
                a = 0.5 * (1 + ((r1 * r1) - (r2 * r2)) / D2);
                p = new Vector2d(d);
                p.mul(a);
                p.add(p1);
                h = r1 * r1 / D2 - (a * a);
                if (h < 0)
                    h = 0;
                h = Math.sqrt(h);
                Vector2d perp = new Vector2d(d.y, -d.x);
                Vector2d p3 = new Vector2d(perp);
                p3.mul(-h);
                p3.add(p);
                pointList.add(p3);
                Vector2d p4 = new Vector2d(perp);
                p4.mul(h);
                p4.add(p);
                pointList.add(p4);
            }
            else
            {
                // Reached only when D2 equals R2 exactly: internal tangency at r1/R along d from
                // p1.
                Vector2d ip = new Vector2d(d);
                ip.mul(r1 / R);
                ip.add(p1);
                pointList.add(ip);
            }
        }
        else
        {
            // Reached only when D2 equals r² exactly: external tangency at r1/r of the way from p1
            // to p2.
            Vector2d ip = new Vector2d(d);
            ip.mul(r1 / r);
            ip.add(p1);
            pointList.add(ip);
        }
        return pointList;
    }

    /**
     * The line is infinite through v0 and v1. With unit direction v and f = v0 − center, the
     * points v0 + t·v on the circle solve t² + 2bt + c = 0, giving t = −b ± √(b²−c), nearer first.
     * A discriminant within tolerance of zero gives one tangent point. Example: (−5,0)→(5,0) and
     * the unit circle at the origin give t 4 and 6, so (−1,0) and (1,0).
     */
    public static ArrayList<Vector2d> intersect(Line line, Circle circle)
    {
        ArrayList<Vector2d> pointList = new ArrayList<Vector2d>();
        Vector2d p0 = new Vector2d(line.v0);
        Vector2d v = new Vector2d(line.v1).sub(p0).normalize();
        Vector2d f = new Vector2d(p0).sub(circle.center);
        double c = (f.dot(f)) - (circle.radius * circle.radius);
        double b = v.dot(f);
        double discriminant = (b * b) - c;
        if (discriminant > ZERO_TOLERANCE)
        {
            double sqrt = Math.sqrt(discriminant);
            Vector2d tmp = new Vector2d(v).mul(-b - sqrt).add(p0);
            pointList.add(tmp);
            tmp = new Vector2d(v).mul(-b + sqrt).add(p0);
            pointList.add(tmp);
        }
        else if (discriminant >= -ZERO_TOLERANCE)
        {
            Vector2d tmp = new Vector2d(v).mul(-b).add(p0);
            pointList.add(tmp);
        }
        return pointList;
    }

    static class Circle
    {
        Vector2d center;
        double radius;

        public Circle(Vector2d center, double radius)
        {
            this.center = center;
            this.radius = radius;
        }
    }

    /**
     * The radius is measured from v0 only, and the circle shares the arc's center vector.
     */
    public static Circle Circle(Arc arc)
    {
        Vector2d p = new Vector2d(arc.v0);
        p.sub(arc.center);
        return new Circle(arc.center, p.length());
    }

    public static ArrayList<Vector2d> intersect(Arc arc1, Arc arc2)
    {
        Circle circle1 = Circle(arc1);
        Circle circle2 = Circle(arc2);

        ArrayList<Vector2d> arcIntersections = new ArrayList<Vector2d>();
        ArrayList<Vector2d> circleIntersections = intersect(circle1, circle2);
        for (Vector2d vector : circleIntersections)
            if (isPointOnArc(arc1, vector) && isPointOnArc(arc2, vector))
                arcIntersections.add(vector);
        return arcIntersections;
    }

    public static ArrayList<Vector2d> intersect(Line line, Arc arc)
    {
        Circle circle = PathUtils.Circle(arc);
        ArrayList<Vector2d> arcIntersections = new ArrayList<Vector2d>();
        ArrayList<Vector2d> lineIntersections = intersect(line, circle);
        for (Vector2d vector : lineIntersections)
            if (PathUtils.isPointOnArc(arc, vector))
                arcIntersections.add(vector);
        return arcIntersections;
    }

    public static double dot2perp(Vector2d v1, Vector2d v2)
    {
        return (v1.x * v2.y - v1.y * v2.x);
    }

    static class Arc
    {
        Vector2d center;
        Vector2d v0, v1;
        boolean ccw;

        public Arc(Vector2d center, Vector2d v0, Vector2d v1, boolean ccw)
        {
            this.center = center;
            this.v0 = v0;
            this.v1 = v1;
            this.ccw = ccw;
        }

        public Arc(Vector3d p0, Vector3d p1, double bulge)
        {
            Vector2d pa = new Vector2d(p1);
            pa.sub(new Vector2d(p0));
            pa.mul(0.5);
            double length = pa.length();
            double b = Math.abs(bulge);
            double d = 0.5 * (length / b + b * length);
            if (Math.abs(d - (length / Math.sin(4 * Math.atan(Math.abs(bulge)) / 2))) > ZERO_TOLERANCE)
                System.err.println("BUG in getBulgeCenter() radius calculation");
            Vector2d pm = new Vector2d(pa.y, -pa.x);
            pm.mul(-(d / length - b));
            Vector2d center = new Vector2d(p0);
            center.add(pa);
            if (bulge > 0)
                center.add(pm);
            else
                center.sub(pm);
            this.center = new Vector2d(center);
            this.v0 = new Vector2d(p0);
            v1 = new Vector2d(p1);
            ccw = bulge > 0;
        }

        /**
         * Bulge is sagitta over half chord, with sagitta normally the radius minus the center's
         * distance to the chord midpoint. Example: center (1,0), v0 (0,0) and v1 (2,0) give radius
         * 1, sagitta 1 and bulge 1. Magnitudes above 1 are printed and capped at 1, and the sign
         * follows ccw.
         */
        public double calcBulge()
        {
            double radius = center.distance(v0);
            Vector2d mid = Path.Vector2d(v1).add(new Vector2d(v0)).mul(0.5);
            double sagitta = radius - center.distance(mid);
            // Past a semicircle the center lies on the arc's side of the chord: right of v0->v1 for ccw.
            if (dot2perp(new Vector2d(v1).sub(v0), new Vector2d(center).sub(v0)) < 0 == ccw)
                sagitta = radius + center.distance(mid);
            double length = mid.distance(v0);
            double bulge = sagitta / length;
            if (Math.abs(bulge) > 1.0)
            {
                System.out.println("bulge(" + bulge + ") > 1.0");
                bulge = 1.0;
            }
            return ccw ? bulge : -bulge;
        }

        /**
         * Subtracts the end angles about the center in float, then shifts by 2π so that ccw arcs
         * give a value in (−2π, 0] and clockwise arcs one in [0, 2π). Example: center at the
         * origin, v0 (1,0), v1 (0,1), ccw: π/2 becomes −3π/2.
         */
        public double calcArcAngle()
        {
            Vector2d c = Path.Vector2d(center);
            Vector2d a = Path.Vector2d(v0);
            a.sub(c);
            Vector2d b = Path.Vector2d(v1);
            b.sub(c);
            float angle0 = (float) Math.atan2(a.y, a.x);
            float angle1 = (float) Math.atan2(b.y, b.x);
            float angle = angle1 - angle0;
            if (ccw)
            {
                if (angle > 0)
                    angle -= Math.PI * 2;
            }
            else
            {
                if (angle < 0)
                    angle += Math.PI * 2;
            }
            return angle;
        }

        @Override
        public String toString()
        {
            return "[" + center + " " + v0 + " " + v1 + "]";
        }
    }

    static class Line
    {
        Vector2d v0, v1;

        public Line(Vector2d v0, Vector2d v1)
        {
            this.v0 = v0;
            this.v1 = v1;
        }
    }

    /**
     * Starts at the first vertex whose edge changes y, with count as the edges left to walk. A
     * sloped edge adds its end vertex and stores its y change in m0. A run of equal-y edges is
     * skipped to the next vertex at another y, and the run's start is added only when the change
     * out has m0's sign. Fewer than two vertices, or all vertices at one y, throw.
     */
    public ArrayList<Path.Vertex> getVertexList(Path path)
    {
        ArrayList<Path.Vertex> list = new ArrayList<Path.Vertex>();
        for (Path.Vertex v : path.vertices())
            list.add(v);
        int nPoints = list.size();
        int j, k;
        double m0, m1;
        ArrayList<Path.Vertex> V = new ArrayList<Path.Vertex>();
        int count = 0;
        for (count = 0; count < nPoints; count++)
            if (list.get(count).y != (list.get((count + 1) % nPoints).y))
                break;
        if (count < nPoints)
            k = count;
        else
        {
            throw new IllegalArgumentException("No non-horizontal edges");
        }
        k = count;
        m0 = 0.0;
        count = nPoints;
        while (count > 0)
        {
            j = (k + 1) % nPoints;
            if (list.get(k).y == list.get(j).y)
            {
                // skip the run of horizontal edges
                while (count > 0 && list.get(k).y == list.get(j).y)
                {
                    j = (j + 1) % nPoints;
                    count--;
                }
                m1 = (list.get(j).y - list.get(k).y);
                if (Math.signum(m0) == Math.signum(m1))
                    V.add(list.get(k));
                k = j;
            }
            else
            {
                V.add(list.get(j));
                m0 = list.get(j).y - list.get(k).y;
                k = (k + 1) % nPoints;
                count--;
            }
        }
        if (count < 0)
            throw new IllegalArgumentException("Pathological path");
        return V;
    }

    public static ArrayList<Path.Vertex> getVertices(Path p)
    {
        ArrayList<Path.Vertex> list = new ArrayList<Path.Vertex>();
        for (Path.Vertex v : p.vertices())
            list.add(v);
        return list;
    }

    public List<Vector2d> intersections(List<Path> input)
    {

        return null;
    }

    /**
     * Both lines are infinite: det is the cross product of the directions and is exactly 0 for
     * parallel lines, which give an empty list. s is the crossing's position along l0 in units of
     * its direction, not limited to 0..1. Example: (0,0)→(2,0) and (1,−1)→(1,1) give det 4, s 0.5
     * and point (1,0).
     */
    public static ArrayList<Vector2d> intersect(Line l0, Line l1)
    {
        ArrayList<Vector2d> intersections = new ArrayList<Vector2d>();
        Vector2d l0P0 = l0.v0;
        Vector2d l0Dir = new Vector2d(l0.v1);
        l0Dir.sub(l0P0);
        Vector2d l1P0 = l1.v0;
        Vector2d l1Dir = new Vector2d(l1.v1);
        l1Dir.sub(l1P0);
        Vector2d d = new Vector2d(l1P0).sub(l0P0);
        double det = dot2perp(l0Dir, l1Dir);
        if (det != 0.0)
        {
            double inv = 1.0 / det;
            double s = dot2perp(d, l1Dir) * inv;
            {
                Vector2d p = new Vector2d(l0Dir).mul(s).add(l0P0);
                intersections.add(p);
            }
        }
        return intersections;
    }

    public Path offset(Path path)
    {
        Path offset = new Path();
        Path.Vertex last = null;
        if (path.isClosed())
            last = path.getLast();
        for (Path.Vertex vertex : path.vertices())
        {
            if (last == null)
            {
                last = vertex;
                continue;
            }
            last = vertex;
        }
        return offset;
    }

    public static void mainx(String ...args)
    {
        Path path = Path.Path(null, true,
                        Path.Vertex(0, 0, 0),
                        Path.Vertex(2, 0, 0, 1),
                        Path.Vertex(2, 2, 0),
                        Path.Vertex(1, 3, 0),
                        Path.Vertex(0, 2, 0)
        );
        System.out.println(PathUtils.isPointInside(path, new Vector3d(0.9, 1.0, 0)));
        System.out.println(PathUtils.isPointInside(path, new Vector3d(1.1, 1.0, 0)));
    }

    // ray casting towards +x, arcs are intersected with the ray line
    public static boolean isPointInside(Path path, Vector3d p)
    {
        // last starts at the final vertex so the closing edge is tested. A straight edge flips c
        // when it straddles the horizontal through p, an end at p.y counting as below, and its
        // crossing lies right of p; straddling ends differ in y, so the division has a nonzero
        // divisor.
        boolean c = false;
        Path.Vertex last = path.getLast();
        for (Path.Vertex v : path.vertices())
        {
            double bulge = last.getBulge();
            if (bulge == 0.0)
            {
                if (((v.y > p.y) != (last.y > p.y)) &&
                    (p.x < (last.x - v.x) * (p.y - v.y) / (last.y - v.y) + v.x))
                    c = !c;
            }
            else
            {
                // The arc for edge last→v uses last's bulge, since a bulge belongs to the edge
                // leaving its vertex.
                Arc arc = new Arc(last, v, bulge);
                // intersect treats this unit segment as a full horizontal line, so the test below
                // keeps only points right of p.
                Line line = new Line(new Vector2d(p), new Vector2d(p.x + 1.0, p.y));
                List<Vector2d> points = intersect(line, arc);
                for (Vector2d point : points)
                {
                    // Half-open as for lines: an end on the ray counts only where the arc rises from
                    // it or comes down to it, and a tangent point not at all; up is the y of the arc's direction.
                    double up = (arc.ccw ? 1 : -1) * (point.x - arc.center.x);
                    boolean start = last.y == p.y && point.distance(last.x, last.y) < ZERO_TOLERANCE;
                    boolean end = v.y == p.y && point.distance(v.x, v.y) < ZERO_TOLERANCE;
                    if (point.x > p.x && (up > ZERO_TOLERANCE && !end || up < -ZERO_TOLERANCE && !start))
                        c = !c;
                }
            }
            last = v;
        }
        return c;
    }

}
