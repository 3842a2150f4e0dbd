/*
 * Builds G-code text for the editor: numbers are formatted with three decimals in US locale, lines
 * are spliced in at the caret, and arc offsets depend on the machine state given to reset, which
 * must be called before getIJ.
 */
package ellelio;

import obladex.gcode.MachState;

import java.util.Locale;

import org.joml.Vector2d;
import org.joml.Vector3d;

public class CamGen 
{
	public static final String EOL = "\n";
	private String  m_AxisWordFormat = 	"%1.3f";
	private MachState m_MachState;
	private boolean m_UseSpace = true;
	private GcodeEditor m_GcodeEditor;
	
	public CamGen(GcodeEditor gcodeEditor)
	{
		m_GcodeEditor = gcodeEditor;
	}
	
	public void reset(MachState machState)
	{
		m_MachState = machState;
	}
	
	public void addGcode(String s)
	{
		s += EOL;
		GcodeEditor g = m_GcodeEditor;
		// insert before the line holding the selection start, then move the caret past it
		int ls = g.getLineStart(g.getLineNo(g.getSelectionStart()));
		g.insert(ls, s);
		ls += s.length();
		g.setSelection(ls, ls);
	}
	
	public String formatAW(double n) 
	{
        return String.format(Locale.US, m_AxisWordFormat, n);
    }

	public double getSafeZ()
	{
		return 100.0;
	}
	
	public double getStockTopZ()
	{
		return 80.0;
	}

	public double getFeedRateZ()
	{
		return 1.0;
	}
	
	public double getFeedRateXY()
	{
		return 2.0;
	}

	public String word(String letter, double n) 
	{
		// With spacing on, word("X", 1.5) gives " X 1.500"; with it off, "X1.500".
		if (m_UseSpace)
			letter = " "+letter+" ";
        return letter + String.format(Locale.US, m_AxisWordFormat, n);
    }

	public String wordXY(Vector3d pos)
	{
        return word("X", pos.x) + word("Y", pos.y);
	}
	
	public String getIJ(Vector3d start, Vector2d center) 
	{
		Vector2d sC = new Vector2d(center);
		// When parameter 15134 is true the center becomes relative to the start, so start (1,2)
		// and center (4,6) give I 3.000 J 4.000; otherwise the center is written as it is.
		if (m_MachState.getParamBoolean(15134))
			sC.sub(start.x, start.y);
		return word("I", sC.x) + word("J", sC.y);
	}

	public void insert(String gnn) 
	{
		// Offset 0 is the start of the document, whatever the caret position.
		m_GcodeEditor.insert(0, gnn);
		
	}
	
	
}
