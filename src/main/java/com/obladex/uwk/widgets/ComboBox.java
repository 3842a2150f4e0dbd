/*
 * Binds a combo box of labels to a variable through a parallel values array, matching the value by
 * its string form.
 */
package com.obladex.uwk.widgets;

import com.obladex.uwk.SimpleVariable;

import java.util.Arrays;

import javax.swing.JComboBox;

/** Shows labels[i] while its variable holds values[i]; choosing one writes its value. */
public class ComboBox extends Widget {
	public ComboBox(SimpleVariable variable, String[] values, String[] labels) {
		super(new JComboBox<String>(labels));
		JComboBox<?> box = (JComboBox<?>) m_Component;
		// A value matching no entry gives index -1, which clears the selection; for example, the
		// value 5 selects the entry "5".
		follow(variable, () -> box.setSelectedIndex(Arrays.asList(values).indexOf(String.valueOf(variable.getValue()))));
		box.addActionListener(e -> {
			// This skips the event fired when the selection is cleared to -1.
			if (box.getSelectedIndex() >= 0)
				variable.setValue(values[box.getSelectedIndex()]);
		});
	}
}
