/*
 * Joins two-vertex segments into longer paths wherever their endpoints meet within a per-axis
 * tolerance. Each path is held both in a list and in a spatial lookup under its first and last
 * vertex, and addPath and removePath keep the two in step. insertPath adds a path and finds the
 * first other path touching one of its ends. It removes both, joins them end to end or closes them
 * into a loop, and inserts the result again, so merging repeats until the newest path's ends touch
 * nothing.
 */
package ellelio;

import java.util.LinkedList;
import java.util.List;

import org.joml.Vector3d;

public class PathParser
{
    private SpatialLookup<Path> m_Lookup;
    private List<Path> m_Paths;
    private float m_Delta = 0.001f;
    public boolean DEBUG;
    int debugCount = 0;

    public PathParser(float delta)
    {
        m_Lookup = new SpatialLookup<Path>(delta);
        m_Delta = delta;
        m_Paths = new LinkedList<Path>();
    }

    /**
     * Compares each axis separately rather than by distance: with m_Delta 0.1, (0,0,0) and
     * (0.09,0.09,0.09) match although they lie about 0.156 apart.
     */
    boolean equals(Vector3d a, Vector3d b)
    {
        return
                (Math.abs(a.x - b.x) < m_Delta &&
                Math.abs(a.y - b.y) < m_Delta &&
                Math.abs(a.z - b.z) < m_Delta);
    }

    /**
     * Entries are keyed by the current ends, so a path must leave the lookup before reversing,
     * joining or closing changes them.
     */
    void removeFromLookup(Path p)
    {
        m_Lookup.remove(p.getFirst(), p);
        m_Lookup.remove(p.getLast(), p);
    }

    void addToLookup(Path p)
    {
        m_Lookup.put(p.getFirst(), p);
        m_Lookup.put(p.getLast(), p);
    }


    public void addSegment(Path.Vertex v1, Path.Vertex v2)
    {
        Path p = new Path();
        p.addFirst(v1);
        p.addLast(v2);
        insertPath(p);
    }

    private void removePath(Path p)
    {
        removeFromLookup(p);
        m_Paths.remove(p);
    }

    private void addPath(Path p)
    {
        addToLookup(p);
        m_Paths.add(p);
    }

    private void insertPath(Path p)
    {
        addPath(p);

        Path.Vertex v1 = p.getFirst();
        Path.Vertex v2 = p.getLast();

        List<Path> contacts = m_Lookup.get(v1);
        contacts.addAll(m_Lookup.get(v2));

        for (Path pi : contacts)
        {
            if (p == pi)
                continue;

            Path.Vertex v3 = pi.getFirst();
            Path.Vertex v4 = pi.getLast();

            boolean firstFirst = equals(v1, v3);
            boolean firstLast = equals(v1, v4);
            boolean lastFirst = equals(v2, v3);
            boolean lastLast = equals(v2, v4);

            // Only the first touching path is merged here; any others are reached by the recursive
            // insertPath of the merged result, which looks up its new ends.
            if (firstFirst || firstLast || lastFirst || lastLast)
            {
                removePath(p);
                removePath(pi);
                // both ends touch: the two paths form a closed loop
                if ((firstFirst && lastLast) || (lastFirst && firstLast))
                {
                    if (DEBUG)
                        System.out.println("DEBUG");
                    // With firstFirst and lastLast, both paths run in the same direction, so pi is
                    // reversed to lead from p's last vertex back to its first.
                    if (!(lastFirst && firstLast))
                        pi = pi.reversed();
                    p.closePath(pi);
                    insertPath(p);
                }
                else
                {
                    // The reversals bring p's last vertex onto pi's first before join: firstFirst
                    // reverses p, lastLast reverses pi, firstLast reverses both, and lastFirst
                    // needs neither.
                    if (firstLast || firstFirst)
                        p = p.reversed();
                    if (lastLast || firstLast)
                        pi = pi.reversed();
                    p.join(pi);
                    insertPath(p);
                }
                return;
            }
        }
    }

    @Override
    public String toString()
    {
        String json = "	[\n";
        String head = "	";
        for (Path p : m_Paths)
        {
            json += head + p;
            head = ", \n	";
        }
        json += "\n	]";
        return json;
    }

    public void setPaths(List<Path> others)
    {
        m_Paths = others;
    }

    public List<Path> getPaths()
    {
        return m_Paths;
    }

    public static Path.Vertex vertex(int n)
    {
        return new Path.Vertex(Integer.toString(n), new Vector3d(n, n, n), n);
    }
    public static Path.Vertex vertex(int n, int pos)
    {
        return new Path.Vertex(Integer.toString(n), new Vector3d(pos, pos, pos), n);
    }
    public static Path.Vertex vertexnb(int n, int pos)
    {
        return new Path.Vertex(Integer.toString(n), new Vector3d(pos, pos, pos), 0);
    }

    public void dump()
    {
        List<Path> paths = getPaths();
        for (Path p: paths)
        {
            System.out.println("path: " + p.m_Handle + (p.isClosed() ? "(closed)" : ""));
            p.dump();
        }
    }

    /**
     * The segments chain through shared positions 91 to 93 and 94 to 96 and meet at 11, leaving
     * one open path with ends at 96 and 22; the last segment touches both ends and takes the
     * loop-closing branch.
     */
    public static void main(String ...args)
    {
        PathParser pb = new PathParser(0.1f);

        pb.addSegment(vertex(1, 11), vertexnb(2, 91));
        pb.addSegment(vertex(3, 91), vertexnb(4, 92));
        pb.addSegment(vertex(5, 92), vertexnb(6, 93));
        pb.addSegment(vertex(7, 93), vertexnb(8, 22));
        pb.addSegment(vertex(9, 11), vertexnb(10, 94));
        pb.addSegment(vertex(11, 94), vertexnb(12, 95));
        pb.addSegment(vertex(13, 95), vertexnb(14, 96));
        pb.dump();
        pb.addSegment(vertex(15, 96), vertexnb(16, 22));
        pb.dump();
    }
}
