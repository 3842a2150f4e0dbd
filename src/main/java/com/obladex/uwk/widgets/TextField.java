package com.obladex.uwk.widgets;

import com.obladex.uwk.Variable;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JTextField;

/**
 * Shows its variable in a DecimalFormat (fixed, or the value of a format variable) and writes an
 * edited value back on Enter or when the focus leaves, in the class the variable held.
 */
public class TextField extends Widget {
	private final Variable m_Variable;
	private DecimalFormat m_Format;

	public TextField(Variable variable, int fontSize, int columns, Object format) {
		super(new JTextField(columns));
		m_Variable = variable;
		JTextField f = (JTextField) m_Component;
		f.setFont(f.getFont().deriveFont((float) fontSize));
		f.setHorizontalAlignment(JTextField.RIGHT);
		if (format instanceof Variable) {
			Variable fv = (Variable) format;
			follow(fv, () -> {
				m_Format = fv.getValue() instanceof DecimalFormat ? (DecimalFormat) fv.getValue() : new DecimalFormat(fv.getValue().toString());
				f.setText(text());
			});
		} else
			m_Format = (DecimalFormat) format;
		follow(variable, () -> f.setText(text()));
		f.addActionListener(e -> commit());
		f.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commit();
			}
		});
	}

	private String text() {
		Object v = m_Variable.getValue();
		return v instanceof Number && m_Format != null ? m_Format.format(v) : String.valueOf(v);
	}

	/** Writes the text back unless it still shows the variable's value; text that does not parse is reverted. */
	private void commit() {
		JTextField f = (JTextField) m_Component;
		String s = f.getText().trim();
		if (s.equals(text()))
			return;
		Object old = m_Variable.getValue();
		if (!(old instanceof Number)) {
			m_Variable.setValue(s);
			return;
		}
		try {
			Number n = m_Format.parse(s);
			m_Variable.setValue(old instanceof Integer ? (Object) Integer.valueOf(n.intValue()) : Double.valueOf(n.doubleValue()));
		} catch (ParseException e) {
		}
		f.setText(text());
	}
}
