/*
 * Horizontal bar of tool buttons that also routes mouse events from a separate panel to whichever
 * Command is active. add registers a button with its tool, and pressing the button calls
 * selectTool, which swaps the active tool and keeps only that tool's button selected.
 */
package ellelio;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.LinkedHashMap;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

@SuppressWarnings("serial")
public class CommandPanel extends JPanel {
	JPanel m_Panel; // source of the mouse events forwarded to the selected tool
	Command m_Tool;
	/**
	 * Keyed by tool in insertion order; a second button for the same tool replaces the first
	 * entry, and selectTool then no longer updates the first button.
	 */
	LinkedHashMap<Command, JToggleButton> m_Buttons = new LinkedHashMap<>();

	public CommandPanel(JPanel panel) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		m_Panel = panel;
		// Each listener checks for an active tool, so events arriving before any selection are
		// dropped.
		panel.addMouseListener(new MouseListener() {
			public void mouseReleased(MouseEvent e) {
				if (m_Tool != null)
					m_Tool.mouseReleased(e);
			}

			public void mousePressed(MouseEvent e) {
				if (m_Tool != null)
					m_Tool.mousePressed(e);
			}

			public void mouseExited(MouseEvent e) {
				if (m_Tool != null)
					m_Tool.mouseExited(e);
			}

			public void mouseEntered(MouseEvent e) {
				if (m_Tool != null)
					m_Tool.mouseEntered(e);
			}

			public void mouseClicked(MouseEvent e) {
				if (m_Tool != null)
					m_Tool.mouseClicked(e);
			}
		});
		panel.addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent e) {
				if (m_Tool != null)
					m_Tool.mouseMoved(e);
			}

			public void mouseDragged(MouseEvent e) {
				if (m_Tool != null)
					m_Tool.mouseDragged(e);
			}
		});
		panel.addMouseWheelListener((new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (m_Tool != null)
					m_Tool.mouseWheelMoved(e);
			}
		}));
	}

	void add(CommandButton button) {
		super.add(button);
		m_Buttons.put(button.getTool(), button);
		button.addActionListener(e -> {
			selectTool(button.getTool());
		});
	}

	/**
	 * Pressing the already active button toggles it off, but this sets it back on after calling
	 * unselected and then selected on the same tool; passing null clears every button.
	 */
	void selectTool(Command tool) {
		if (m_Tool != null)
			m_Tool.unselected();
		m_Tool = tool;
		if (m_Tool != null)
			m_Tool.selected();
		for (Command c : m_Buttons.keySet())
			m_Buttons.get(c).setSelected(c == tool);
	}
}
