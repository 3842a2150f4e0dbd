/*
 * Repaints a component on a Swing timer; 30 fps gives a 33 ms period.
 */
package ellelio;

import javax.swing.JComponent;
import javax.swing.Timer;

public class FpsTimer {

	public static void repaintAtFps(JComponent comp, double fps) 
	{
		Timer t = new Timer((int) (1000.0/fps), e -> comp.repaint());
		t.start();
	}
}
