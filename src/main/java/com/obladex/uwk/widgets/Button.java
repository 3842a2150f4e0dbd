/*
 * Adapts a Swing AbstractButton to the kit: listeners without arguments, and text that may span
 * lines.
 */
package com.obladex.uwk.widgets;

import javax.swing.AbstractButton;

/** A push button; line breaks in its text are kept. */
public class Button extends Widget {
	public Button(AbstractButton button, String text) {
		super(button);
		setText(text);
	}

	public void addActionListener(ActionListener l) {
		((AbstractButton) m_Component).addActionListener(e -> l.onAction());
	}

	/**
	 * Text containing a newline becomes centered HTML with br tags, because plain Swing button
	 * text shows one line.
	 */
	public void setText(String text) {
		((AbstractButton) m_Component).setText(text.contains("\n") ? "<html><center>" + text.replace("\n", "<br>") + "</center></html>" : text);
	}
}
