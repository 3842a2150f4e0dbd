/*
 * Builds and draws a 3D preview of a machining toolpath from a linked chain of Machcode blocks.
 * updateToolPath walks the chain, tracking position, tool number and radius across blocks, and
 * turns each linear, probe and arc move into a Move sized by the radius then in force.
 * renderForDisplay draws every stored Move plus a capped cylinder at the last position as the
 * tool, so it shows nothing useful until updateToolPath has run.
 */
package ellelio;

import com.jogamp.opengl.GL2;

import obladex.gcode.MachState;
import obladex.gcode.Machcode;

import java.util.LinkedList;
import java.util.List;

import org.joml.Vector2f;
import org.joml.Vector3f;

public class ToolpathView implements OpenGlPanel.OpenGlPanelRenderer
{
	/**
	 * Lower bound applied to m_ToolRadius on every parameter block, so a zero radius still gives a
	 * visible shape.
	 */
	final float MIN_TOOL_RADIUS = 1;
	List<Move> m_Moves = new LinkedList<>();
	int m_ToolNo = 0;
	
	// TODO remove this, MachState referen only needed for lookup of tool num->diam
	MachState m_MachState;
	
	Vector3f m_Position = new Vector3f(0, 0, 0);
	Vector3f m_PrevPosition = null;
	float m_ToolRadius = 1.0f;
	boolean m_SpindleOn;

	
    /**
     * Returns the signed sweep in radians from start to end about center in the XY plane. When the
     * sign of the raw angle difference disagrees with the direction, it is shifted by a full turn,
     * so CW gives (-2π, 0] and CCW gives [0, 2π). Example: with center at the origin, start (1,0)
     * and end (0,1), the result is π/2 for CCW and π/2 - 2π = -3π/2 for CW.
     */
    public static float getArcAngle(Vector3f center, Vector3f start, Vector3f end, boolean cw)
    {
    	Vector3f v1 = new Vector3f(start);
    	v1.sub(center);
    	Vector3f v2 = new Vector3f(end);
    	v2.sub(center);
		
		float a1 = (float) Math.atan2(v2.y, v2.x);
		float a2 = (float) Math.atan2(v1.y, v1.x);
		float a = a1 - a2; 
		if (cw)
		{
			if (a > 0) a -= Math.PI * 2;
		}
		else
		{
			if (a < 0) a += Math.PI * 2;
		}
		return a;
    }
	
	public ToolpathView(MachState machState)
	{
		m_MachState = machState;
	}
	
	/**
	 * Draws a fixed test figure unrelated to the toolpath: a grey sphere atop a blue Z cylinder,
	 * then the cylinder again after turning 90° about Y (red) and -90° about X (green).
	 */
	public void renderForDisplayxxx(OpenGlPanel context)
	{
		GL2 gl = context.getGL2();
		gl.glPushMatrix();
        gl.glEnable(GL2.GL_COLOR_MATERIAL);
		gl.glMatrixMode(GL2.GL_MODELVIEW);

		gl.glTranslatef(0, 0, 0);
		
		float r = 10;
		float h = 100;
		GlShape cylinder = GlShape.createCylinder(r, r, h, 16, 1);
		GlShape disk = GlShape.createDisk(r, 16);
		GlShape sphere = GlShape.createSphere(r, 16, 16);
		
		gl.glPushMatrix();
		gl.glTranslatef(0, 0, h);
		gl.glColor4f(.5f, .5f, .5f, 1);
		sphere.render(gl);
		gl.glPopMatrix();

		gl.glColor4f(0, 0, .5f, 1);
		cylinder.render(gl);
		disk.render(gl);
		
		gl.glRotated(90, 0, 1, 0);
		gl.glColor4f(.5f, 0, 0, 1);
		cylinder.render(gl);
		disk.render(gl);

		gl.glRotated(-90, 1, 0, 0);
		gl.glColor4f(0, .5f, 0, 1);
		cylinder.render(gl);
		disk.render(gl);

		gl.glPopMatrix();
		
		context.renderAxisIndicators();
	}
	
	@Override
	public void renderForDisplay(OpenGlPanel context)
	{
		GL2 gl = context.getGL2();
		gl.glPushMatrix();
		gl.glEnable(GL2.GL_COLOR_MATERIAL);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		
        gl.glEnable(GL2.GL_DEPTH_TEST); // Enables Depth Testing

		for(Move move : m_Moves)
		{
			move.render(gl);
		}
		
		// Tool shapes are rebuilt each frame from the current radius; the 100-unit cylinder rises
		// from the tool position with caps at both ends.
		float r = m_ToolRadius;
		float h = 100;
		GlShape cylinder = GlShape.createCylinder(r, r, h, 16, 1);
		GlShape ldisk = GlShape.createDisk(new Vector3f(0, 0, 0), r, 16);
		GlShape udisk = GlShape.createDisk(new Vector3f(0, 0, h), r, 16);

		gl.glPushMatrix();
		gl.glTranslatef(m_Position.x, m_Position.y, m_Position.z);
		
		gl.glColor4f(.5f, .5f, .5f, 1);
		cylinder.render(gl);
		udisk.render(gl);
		ldisk.render(gl);
		
		gl.glPopMatrix();
		gl.glPopMatrix();
		context.renderAxisIndicators();
	}

	@Override
	public void renderForPicking(OpenGlPanel context)
	{
	}

	@Override
	public void viewChanged(OpenGlPanel context, boolean projectionChanged)
	{
	}

    private static Vector3f asVector3f(double[] p)
    {
    	return new Vector3f((float)p[0], (float)p[1], (float)p[2]);	
    }
	
	public void updateToolPath(Machcode firstBlock)
	{
		new MachState(null, true);
		Machcode b = firstBlock;
		
		m_Moves.clear();
		while (b != null)
		{
			switch(b.m_Type)
			{
			case START:
				m_Position = asVector3f(b.getPosition());
				break;
				
			case SET_PARAMETER:
				Machcode.SetParameter param = (Machcode.SetParameter)b;
				// tool number parameter
				if (param.m_Parameter == 15147)
				{
					m_ToolNo = (int) param.m_Value;
				}
				// tool radius parameter
				if (param.m_Parameter == MachState.TOOL_DIAMETER)
				{
					m_ToolRadius = ((Double)param.m_Value).floatValue();
				}
				// A zero radius with a known tool number falls back to half that tool's stored
				// diameter, e.g. a diameter of 6 gives a radius of 3; the clamp then lifts
				// anything under 1, so 0.4 becomes 1.
				if (m_ToolRadius == 0 && m_ToolNo > 0)
				{
					m_ToolRadius = (float) (m_MachState.getToolDiameter(m_ToolNo) / 2.0);
				}
				if (m_ToolRadius < MIN_TOOL_RADIUS)
					m_ToolRadius = MIN_TOOL_RADIUS;
				break;

			case MOVE_LINEAR:
			case MOVE_PROBE:
				Machcode.LinearMove linear = (Machcode.LinearMove)b;
				m_Position = asVector3f(b.getPosition());
				m_Moves.add(new Move(m_PrevPosition, m_Position, m_ToolRadius, m_SpindleOn));
				break;
			case MOVE_ARC_CW:
			case MOVE_ARC_CCW:
				Machcode.ArcMove arcMove = (Machcode.ArcMove)b;
				m_Position = asVector3f(b.getPosition());
				Vector3f center = asVector3f(arcMove.getCenter());
				m_Moves.add(new Move(m_PrevPosition, m_Position, center, b.m_Type == Machcode.SegmentType.MOVE_ARC_CW, m_ToolRadius, m_SpindleOn));
				break;
			default:
				break;
			}
			b = b.m_Next;
			// Updated after every block, not only after moves, so each move starts where the
			// previous block left the tool.
			m_PrevPosition = m_Position;
		}
		
	}
	
	static class Move
	{
		// 3d part
		GlShape m_Shape;
		
	    void render(GL2 gl)
	    {
			gl.glColor3f(0, 0, 1);
			m_Shape.render(gl);
	    }
	    
	    // m_ToolRadius, spindle on
		Move(Vector3f p0, Vector3f p1, float rtool, boolean spindleOn)
		{
			m_Shape = GlShape.createCappedLine(p0, p1, rtool, 16);
		}

		// arc
	    Move(Vector3f v0, Vector3f v1, Vector3f center, boolean cw, float rtool, boolean spindleOn)
	    {   
	    	float arcAngle = (float) Math.toDegrees(getArcAngle(center, v0, v1, cw));
	        m_Shape = GlShape.createCappedArc(new Vector2f(center), new Vector2f(v0), 16, 16, arcAngle, rtool);
	    }
	}	
}
