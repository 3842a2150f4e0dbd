/*
 * Mouse-driven orthographic camera for an OpenGlPanel: drags change rotation, tilt or the look-at
 * and eye points, the wheel scales zoom, and setupViewMatrixes turns that state into projection
 * and modelview matrices. rotate and pan read m_PrevMouseEvent, which mousePressed sets and each
 * drag refreshes, so each step uses only the movement since the last event.
 */
package ellelio;

import com.jogamp.opengl.GL2;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.joml.Vector3f;

public class ViewControlTool extends Command
{
	enum TrackMode
	{
		NO_TRACKING,
		MODE_XY,
		MODE_YZ,
		MODE_ZX,
		MODE_FREEROTATE
	};
	
	private boolean m_Pressed = false;
    private MouseEvent m_PrevMouseEvent;
    private TrackMode m_TrackMode = TrackMode.MODE_FREEROTATE;
    private double m_Rotation = Math.toRadians(0);
    private double m_Tilt = Math.toRadians(0);
    float m_Zoom = 0.01f;
    private float m_ZoomFactor = 1.1f;
	
	Vector3d m_LookFrom = new Vector3d(0, 0, 1);
	Vector3d m_Up = new Vector3d(0, 1, 0);
	Vector3d m_LookAt = new Vector3d(0, 0, -1);

	public ViewControlTool(Command parent)
	{
		super(parent);
	}

	public void setupViewMatrixes(OpenGlPanel context)
	{
		GL2 gl = context.getGL2();
		
		int[] viewport = new int[]
	    {
        	0, 0, context.getSurfaceWidth(), context.getSurfaceHeight()
	    };

		Vector3d viewFrom = new Vector3d(m_LookFrom);
		Vector3d vup = new Vector3d(m_Up);
		
		switch(m_TrackMode)
		{
		case MODE_FREEROTATE:

			// Free rotation tilts the eye offset from the look-at point about X, then turns it
			// about Z, and adds it back below; the fixed modes use a unit axis offset and ignore
			// the stored eye point.
			viewFrom.sub(m_LookAt);

			Matrix4d tiltMatrix = new Matrix4d();
			tiltMatrix.rotateX((float) m_Tilt);
			tiltMatrix.transformPosition(viewFrom, viewFrom);
			
			Matrix4d rotationMatrix = new Matrix4d();
			rotationMatrix.rotateZ((float) m_Rotation);
			rotationMatrix.transformPosition(viewFrom, viewFrom);
			
			break;
		case MODE_XY:
			vup.set(0, 1, 0);
			viewFrom.set(0, 0, 1);
			break;
		case MODE_ZX:
			vup.set(0, 0, 1);
			viewFrom.set(0, -1, 0);
			break;
		case MODE_YZ:
			vup.set(0, 0, 1);
			viewFrom.set(1, 0, 0);
			break;
		default:
			break;
		}
		viewFrom.add(m_LookAt);

		Matrix4d mm = new Matrix4d();
		mm.lookAt(viewFrom, m_LookAt, vup);

		Matrix4d mp = new Matrix4d();
		double aspect = (double)context.getSurfaceWidth() / context.getSurfaceHeight();
        // Half the view height is 1/m_Zoom, e.g. 100 at the default 0.01; an 800x600 surface spans
        // ±133.3 by ±100.
        mp.setOrtho(-1 * aspect / m_Zoom, 1 * aspect / m_Zoom, -1.0 / m_Zoom, 1.0 / m_Zoom, -2000, 2000);
        
        gl.glViewport(0, 0, context.getSurfaceWidth(), context.getSurfaceHeight());

        float fBuf[] = new float[16];
        
        gl.glMatrixMode (GL2.GL_PROJECTION);
        mp.get(fBuf);
	       gl.glLoadMatrixf(fBuf, 0);

	       // Set the current matrix to ModelView
	       gl.glMatrixMode (GL2.GL_MODELVIEW);
	       mm.get(fBuf);
	       gl.glLoadMatrixf(fBuf, 0);
	    
		return;
	}
	
	void rotate(OpenGlPanel context, MouseEvent e)
	{
		int frompx = m_PrevMouseEvent.getX();
		int frompy = m_PrevMouseEvent.getY();
		int topx = e.getX();
		int topy = e.getY();
		
		float deltax = topx - frompx;
		float deltay = topy - frompy;

		// 100 pixels of drag turn the view by one radian.
		m_Rotation -= ((double)deltax) / 100;
		m_Tilt -= ((double)deltay) / 100;
		// Tilt stops short of ±90° so the eye offset never lines up with the (0,1,0) up vector,
		// where lookAt has no defined orientation.
		if (m_Tilt > (float)Math.toRadians(89.9))  m_Tilt = (float)Math.toRadians(89.9);
		if (m_Tilt < (float)Math.toRadians(-89.9)) m_Tilt = (float)Math.toRadians(-89.9);
	}
	
	void pan(OpenGlPanel context, MouseEvent e)
	{
		context.getContext().makeCurrent();
		
		Vector3f pct1 = context.unproject(toOpenGl(context, m_PrevMouseEvent));
		Vector3f pct2 = context.unproject(toOpenGl(context, e));
		
		Vector3f v = new Vector3f(pct1);
		v.sub(pct2);
		
		// Moving the look-at and eye points by the same world-space difference pans without
		// turning the view, so the scene follows the cursor.
		m_LookAt.add(v);
		m_LookFrom.add(v);
	}
	
	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (!m_Pressed)
		{
			m_Pressed = true;
		}
		OpenGlPanel panel = (OpenGlPanel)e.getSource();
		
		if(isRightButton(e))
		{
			if (e.isControlDown())
			{
				pan(panel, e);
			}
			else
			{
				rotate(panel, e);
			}
		}
		m_PrevMouseEvent = e;
	}

	private Vector3f toOpenGl(OpenGlPanel context, MouseEvent e)
	{
		// Scales component coordinates to surface pixels and flips y, as AWT counts down and
		// OpenGL counts up; a 600-high component on a 1200-high surface maps y 100 to 200, then to
		// 1000.
		float x = ((float) context.getSurfaceWidth() / (float) context.getWidth()) * e.getX();
		float y = ((float) context.getSurfaceHeight() / (float) context.getHeight()) * e.getY();
		return new Vector3f(x, context.getSurfaceHeight() - y, 0);
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		m_Pressed = true;
		m_PrevMouseEvent = e;
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		m_Pressed = false;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		int dir = e.getWheelRotation();

		if (dir > 0)
		{
			// A larger m_Zoom shrinks the ortho extent, so a positive wheel rotation magnifies by
			// 1.1.
			m_Zoom *= m_ZoomFactor;
		}
		if (dir < 0)
		{
			m_Zoom /= m_ZoomFactor;
		}
	}
}
