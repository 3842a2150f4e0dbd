package com.obladex.uwk.widgets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** A panel laid out by MigLayout: add takes MigLayout component constraints. */
public class Layout extends Widget {
	private final JPanel m_Panel;

	/** Lays out panel, shown as outer (the panel itself, or a scroll pane holding it). */
	public Layout(JPanel panel, JComponent outer) {
		super(outer);
		m_Panel = panel;
	}

	public void add(Widget w) {
		add(w, "");
	}

	public void add(Widget w, String constraints) {
		m_Panel.add(w.getComponent(), constraints);
		relayout();
	}

	public void remove(Widget w) {
		m_Panel.remove(w.getComponent());
	}

	public void relayout() {
		m_Panel.revalidate();
		m_Panel.repaint();
	}
}
