/*
 * Base class for mouse-driven tools that form a chain: each event handler passes the event on to
 * the superior command, if there is one. A subclass overrides only the events it handles, and the
 * rest travel up the chain. selected and unselected are empty hooks called when the tool becomes
 * or stops being active.
 */
package ellelio;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.SwingUtilities;

public class Command implements MouseListener, MouseMotionListener, MouseWheelListener {
	/**
	 * May be null, which ends the chain, so events reaching this command go no further.
	 */
	private Command m_Superior;

	public Command(Command superior) {
		m_Superior = superior;
	}

	public void selected() {
	}

	public void unselected() {
	}

	/**
	 * Reads the modifiers too, since AWT gives drag events no button.
	 */
	boolean isRightButton(MouseEvent e) {
		return SwingUtilities.isRightMouseButton(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (m_Superior != null)
			m_Superior.mouseDragged(e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if (m_Superior != null)
			m_Superior.mouseMoved(e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (m_Superior != null)
			m_Superior.mouseClicked(e);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if (m_Superior != null)
			m_Superior.mouseEntered(e);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (m_Superior != null)
			m_Superior.mouseExited(e);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (m_Superior != null)
			m_Superior.mousePressed(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (m_Superior != null)
			m_Superior.mouseReleased(e);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (m_Superior != null)
			m_Superior.mouseWheelMoved(e);
	}
}
