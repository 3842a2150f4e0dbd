/*
 * Emits G-code for the outline of each selected closed path in a sketch view. run collects the
 * distinct selected closed paths and passes each to generatePerimeter. That method turns the path
 * clockwise, moves rapidly to safe Z and over the last vertex, and feeds down to the stock top. It
 * then writes one straight or arc move per edge.
 */
package ellelio;

import java.util.LinkedList;
import java.util.List;

import org.joml.Vector2d;


public class Pocketer
{
    private static boolean inside(Path path, Path.Vertex vertex)
    {
        return false;
    }

    static class Node
    {
        Path m_Path;
        Node m_Nested;
        Node m_Next;

        Node()
        {

        }

        Node(Path path)
        {
            m_Path = path;
        }

        boolean contains(Path path)
        {
            return false;
        }

        boolean add(Path path)
        {
            if (contains(path))
            {
                if (m_Nested == null)
                {
                    m_Nested = new Node(path);
                    return true;
                }
                if (m_Nested.add(path))
                    return true;
                if (m_Next != null)
                    if (m_Next.add(path))
                        return true;
                m_Next = new Node(path);
                return true;
            }
            return false;
        }
    }

    void generatePerimeter(CamGen cam, Path path)
    {
        if (!PathUtils.isClockwise(path))
            path = path.reversed();
        // A closed path's first edge runs from its last vertex, so the cut starts there and ends
        // back on it.
        Path.Vertex last = path.getLast();
        cam.addGcode("G0" + cam.word("Z", cam.getSafeZ()));
        cam.addGcode("G0" + cam.wordXY(last));
        cam.addGcode("G1" + cam.word("Z", cam.getStockTopZ()) + cam.word("F", cam.getFeedRateZ()));

        for (Path.Vertex v : path.getVertices())
        {
            double bulge = last.getBulge();
            if (bulge == 0.0)
            {
                cam.addGcode("G1" + cam.wordXY(v));
            }
            else
            {
                // Each edge's arc comes from its start vertex's bulge: a positive bulge is
                // counterclockwise and written as G3, a negative one as G2, with getIJ given the
                // start vertex and center.
                Vector2d center = PathUtils.calcArcCenter(last, v, bulge);
                if (bulge > 0)
                    cam.addGcode("G3" + cam.wordXY(v) + cam.getIJ(last, center));
                else
                    cam.addGcode("G2" + cam.wordXY(v) + cam.getIJ(last, center));
            }
            last = v;
        }
    }

    public void run(CamGen cam, SketchView view)
    {
        // The contains check keeps a path selected through several shapes from being cut twice.
        List<Path> paths = new LinkedList<Path>();
        List<SketchView.Shape> pathviews = view.getSelected();
        for (SketchView.Shape shape : pathviews)
            if (shape.m_Selected)
                if (!paths.contains(shape.m_Path))
                    if (shape.m_Path.isClosed())
                        paths.add(shape.m_Path);

        System.out.println("Pocketing paths");
        for (Path path : paths)
        {
            System.out.println(path);
            generatePerimeter(cam, path);
        }
    }
}
