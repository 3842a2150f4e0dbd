/*
 * Planar shape types under an empty Shape base, of which only Line holds data; its constructor
 * copies both endpoints, so later changes to the arguments don't reach it.
 */
package ellelio;

import org.joml.Vector2d;


public class PlanarMath
{
    public static class Shape
    {

    }


    public static class Line extends Shape
    {
        Vector2d m_P0;
        Vector2d m_P1;

        public Line(Vector2d p0, Vector2d p1)
        {
            m_P0 = new Vector2d(p0);
            m_P1 = new Vector2d(p1);
        }
    }

    public static class Arc extends Shape
    {

    }


    public static class Circle extends Shape
    {

    }
}
