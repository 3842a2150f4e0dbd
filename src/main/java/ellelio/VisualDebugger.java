/*
 * Collects debug shapes in a list and draws them all on each frame in its own window with a
 * mouse-controlled camera. The constructor stores the instance in the static m_Debugger so other
 * code can reach it; shapes are only ever added, never removed.
 */
package ellelio;

import java.awt.Color;
import java.util.LinkedList;

import javax.swing.JFrame;

import org.joml.Matrix4f;
import org.joml.Vector2d;
import org.joml.Vector2f;
import org.joml.Vector3d;
import org.joml.Vector3f;

public class VisualDebugger implements OpenGlPanel.OpenGlPanelRenderer
{
	public static VisualDebugger m_Debugger;
	public static boolean DEBUG;
	private JFrame window;
	private LinkedList<GlShape> m_Shapes = new LinkedList<>();

	@Override
	public void viewChanged(OpenGlPanel context, boolean projectionChanged)
	{
		
	}

	@Override
	public void renderForDisplay(OpenGlPanel context)
	{
		for (GlShape shape : m_Shapes)
		{
			shape.render(context.getGL2());
		}
		context.renderAxisIndicators();
	}

	@Override
	public void renderForPicking(OpenGlPanel context)
	{
		
	}

	public void add(GlShape shape)
	{
		m_Shapes.add(shape);
	}
	
	public void addVector(Vector3f start, Vector3f vector, float length, GlShape.Color color, float t)
	{
		// Only the direction of vector matters; it is normalized and scaled to length before being
		// added to start.
		Vector3f end = Path.Vector3f(start).add(Path.Vector3f(vector).normalize().mul(length));
		GlShape shape = GlShape.createCappedLine(start, end, t, 16);
		m_Shapes.add(shape.setColor(color));
	}
	
	public void add(Vector3d center, GlShape.Color color, float r)
	{
		GlShape shape = GlShape.createSphere(r, 16, 16).setColor(color);
		Matrix4f m = new Matrix4f();
		m.translate((float)center.x, (float)center.y, (float)center.z);
		shape.transform(m);
		m_Shapes.add(shape);
	}

	public void add(PathUtils.Arc arc, GlShape.Color color, float t)
	{
		Vector2f v1 = Path.Vector2f(arc.v0) ;
		Vector2f center = Path.Vector2f(arc.center);
		
		Vector2d u1 = Path.Vector2d(arc.v0).sub(center);
		Vector2d u2 = Path.Vector2d(arc.v1).sub(center);
		
    	double a1 = Math.atan2(u1.y, u1.x);
    	double a2 = Math.atan2(u2.y, u2.x);
		// Sweep from v0 to v1 around center, shifted by a full turn to match the direction: CCW
		// results land in [0, 2π) and CW ones in (-2π, 0], then the result is converted to
		// degrees.
		double a = a2 - a1; 
		
		if (arc.ccw && a < 0)
		{
			a += Math.PI * 2;
		}
		else if (!arc.ccw && a > 0)
		{
			a -= Math.PI * 2;
		}
		
		GlShape sketchShape = GlShape.createCappedArc(center, v1, 16, 16, (float)Math.toDegrees(a), t);
		m_Shapes.add(sketchShape.setColor(color));
	}

	public void add(PathUtils.Line line, GlShape.Color color, float t)
	{
		Vector3f v1 = Path.Vector3f(line.v0);
		Vector3f v2 = Path.Vector3f(line.v1);
		
		GlShape sketchShape = GlShape.createCappedLine(v1, v2, t, 16);
		m_Shapes.add(sketchShape.setColor(color));
	}
	
	public void debugPath(Path path, GlShape.Color color, float t)
	{
		// Seeding with the last vertex makes a closed path draw its closing segment, from last
		// vertex to first, before the others; an open path starts at null, so n vertices give n-1
		// segments.
		Path.Vertex lastVertex = path.isClosed() ? path.getVertices().getLast() : null;
		for (Path.Vertex v : path.getVertices())
		{
			if (lastVertex != null)
			{
				add(SketchView.createCappedShape(lastVertex, v, t).setColor(color));
			}
			lastVertex = v;
		}
	}
	
	public VisualDebugger()
	{
		m_Debugger = this;
	}
	
	void open()
	{
		window = new JFrame("VisualDebugger");
		// Closing this window ends the whole application.
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		Command rootCommand = null;
		final ViewControlTool camTool = new ViewControlTool(rootCommand);
		// The camera tool both receives the panel's mouse events and supplies the view setup
		// callback, so its state drives what is drawn.
		final OpenGlPanel context = new OpenGlPanel(this, (OpenGlPanel ctx) -> camTool.setupViewMatrixes(ctx));
		context.addMouseListener(camTool);
        context.addMouseMotionListener(camTool);
        context.addMouseWheelListener(camTool);

		context.setBackground(Color.black);
		window.add(context);
		window.setSize(800, 600);
        window.setVisible(true);

		FpsTimer.repaintAtFps(context, 30);
	}
}
