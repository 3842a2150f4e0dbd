package com.obladex.uwk.widgets;

import com.obladex.uwk.SimpleVariable;

import java.util.Objects;

import javax.swing.JToggleButton;

/** Selected while its variable holds its value; pressing it sets that value, so the buttons of one variable act as a group. */
public class ToggleButton extends Button {
	public ToggleButton(SimpleVariable variable, String text, Object value) {
		super(new JToggleButton(), text);
		JToggleButton b = (JToggleButton) m_Component;
		Runnable show = () -> b.setSelected(same(variable.getValue(), value));
		b.addActionListener(e -> {
			variable.setValue(value);
			show.run();
		});
		follow(variable, show);
	}

	/** Numbers are the same when equal in value, whatever their class. */
	private static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number)
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		return Objects.equals(a, b);
	}
}
