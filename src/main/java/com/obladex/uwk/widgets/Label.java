package com.obladex.uwk.widgets;

import com.obladex.uwk.Variable;

import javax.swing.JLabel;

/** A text label, fixed or following a variable. */
public class Label extends Widget {
	public Label(String text) {
		super(new JLabel(text));
	}

	public Label(Variable variable) {
		this("");
		follow(variable, () -> ((JLabel) m_Component).setText(String.valueOf(variable.getValue())));
	}
}
