package com.obladex.uwk.widgets;

import com.obladex.uwk.Variable;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** A Swing component of the kit; widgets bound to a variable follow it on the Swing thread. */
public class Widget {
	protected final JComponent m_Component;

	public Widget(JComponent component) {
		m_Component = component;
	}

	public JComponent getComponent() {
		return m_Component;
	}

	public void setVisible(boolean visible) {
		inEDT(() -> m_Component.setVisible(visible));
	}

	/** Runs r now on the Swing thread, else queues it there. */
	protected static void inEDT(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/** Calls r on the Swing thread now and at each change of v. */
	protected static void follow(Variable v, Runnable r) {
		v.addObserver(o -> inEDT(r));
	}
}
