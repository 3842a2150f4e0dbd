package com.obladex.uwk;

import com.obladex.uwk.DialogCallback.DialogOptions;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.ComboBox;
import com.obladex.uwk.widgets.Label;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;
import com.obladex.uwk.widgets.Widget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/** The UI kit's factory: widgets bound to variables, laid out by MigLayout, and non-modal dialogs. */
public class UWKit {
	/** The dialog showing, touched on the Swing thread only. */
	private static JDialog m_Dialog;

	public static Layout newLayout() {
		return newLayout("");
	}

	public static Layout newLayout(String constraints) {
		return newLayout(false, constraints);
	}

	/** A layout, framed by a border if bordered. */
	public static Layout newLayout(boolean bordered, String constraints) {
		JPanel p = new JPanel(new MigLayout(constraints));
		if (bordered)
			p.setBorder(BorderFactory.createEtchedBorder());
		return new Layout(p, p);
	}

	public static Layout newTitledLayout(String title) {
		return newTitledLayout(title, "");
	}

	public static Layout newTitledLayout(String title, String constraints) {
		Layout l = newLayout(constraints);
		l.getComponent().setBorder(BorderFactory.createTitledBorder(title));
		return l;
	}

	/** A scrolled layout; its relayout reaches the window, so the scroll pane grows with its content. */
	public static Layout newScrollLayout() {
		JPanel p = new JPanel(new MigLayout("insets 0"));
		return new Layout(p, new JScrollPane(p) {
			@Override
			public boolean isValidateRoot() {
				return false;
			}
		});
	}

	public static CardLayout newCardLayout() {
		return new CardLayout();
	}

	public static Label newLabel(String text) {
		return new Label(text);
	}

	public static Label newLabel(Variable variable) {
		return new Label(variable);
	}

	public static Button newButton(String text) {
		return new Button(new JButton(), text);
	}

	/** A button of a style: "button_green" is green. */
	public static Button newButton(String style, String text) {
		Button b = newButton(text);
		if ("button_green".equals(style))
			b.getComponent().setBackground(new Color(0x70c070));
		return b;
	}

	public static ToggleButton newToggleButton(SimpleVariable variable, String text, Integer value) {
		return new ToggleButton(variable, text, value);
	}

	/** Checked while the variable holds true (or a non-zero number); a click writes the same kind back. */
	public static Widget newCheckBox(Variable variable, String text) {
		JCheckBox c = new JCheckBox(text);
		variable.addObserver(o -> inEDT(() -> {
			Object v = variable.getValue();
			c.setSelected(v instanceof Number ? ((Number) v).doubleValue() != 0 : Boolean.TRUE.equals(v));
		}));
		c.addActionListener(e -> variable.setValue(variable.getValue() instanceof Number ? Integer.valueOf(c.isSelected() ? 1 : 0) : Boolean.valueOf(c.isSelected())));
		return new Widget(c);
	}

	public static ComboBox newComboBox(SimpleVariable variable, String[] values, String[] labels) {
		return new ComboBox(variable, values, labels);
	}

	/** A field of columns columns in a font of fontSize showing variable in the format (a DecimalFormat, or a Variable holding one or its pattern). */
	public static TextField newTextField(Variable variable, int fontSize, int columns, Variable format, Object unused) {
		return new TextField(variable, fontSize, columns, format);
	}

	public static TextField newTextField(Variable variable, int fontSize, int columns, DecimalFormat format, Object unused) {
		return new TextField(variable, fontSize, columns, format);
	}

	/** Shows the picture resource pictures/name beside this class. */
	public static Widget newPicture(String name) {
		return new Widget(new JLabel(new ImageIcon(UWKit.class.getResource("pictures/" + name))));
	}

	/** Shows variable divided by factor; a value written is multiplied back. */
	public static Variable divide(Variable variable, double factor) {
		Variable d = new Variable() {
			@Override
			public Object getValue() {
				return Double.valueOf(((Number) variable.getValue()).doubleValue() / factor);
			}

			@Override
			public void setValue(Object value) {
				variable.setValue(Double.valueOf(((Number) value).doubleValue() * factor));
			}
		};
		variable.addObserver(o -> d.notifyObservers());
		return d;
	}

	public static void showConfirmDialog(String title, String html, String yes, String no, String cancel, DialogCallback callback) {
		showDialog("OptionPane.questionIcon", title, html, yes, no, cancel, callback);
	}

	public static void showInformationDialog(String title, String html, String yes, String no, String cancel, DialogCallback callback) {
		showDialog("OptionPane.informationIcon", title, html, yes, no, cancel, callback);
	}

	public static void showErrorDialog(String title, String html, String yes, String no, String cancel, DialogCallback callback) {
		showDialog("OptionPane.errorIcon", title, html, yes, no, cancel, callback);
	}

	/**
	 * Shows a non-modal dialog over the first showing frame, with a button for each non-null
	 * label; it closes by a button only, then calls back with that button's option. One dialog
	 * at a time: a dialog still open is closed first, without its callback.
	 */
	private static void showDialog(String icon, String title, String html, String yes, String no, String cancel, DialogCallback callback) {
		inEDT(() -> {
			if (m_Dialog != null)
				m_Dialog.dispose();
			Frame owner = null;
			for (Frame f : Frame.getFrames())
				if (owner == null && f.isShowing())
					owner = f;
			JDialog d = new JDialog(owner, title, Dialog.ModalityType.MODELESS);
			d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			JLabel text = new JLabel("<html>" + html + "</html>", UIManager.getIcon(icon), JLabel.LEFT);
			text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			d.add(text);
			JPanel buttons = new JPanel();
			String[] labels = { yes, no, cancel };
			for (DialogOptions option : DialogOptions.values()) {
				if (labels[option.ordinal()] == null)
					continue;
				JButton b = new JButton(labels[option.ordinal()]);
				b.addActionListener(e -> close(d, option));
				buttons.add(b);
			}
			d.add(buttons, BorderLayout.SOUTH);
			d.pack();
			d.setLocationRelativeTo(owner);
			d.getRootPane().putClientProperty(DialogCallback.class, callback);
			m_Dialog = d;
			d.setVisible(true);
		});
	}

	/** Closes d; calls its callback, if any, with option. */
	private static void close(JDialog d, DialogOptions option) {
		DialogCallback callback = (DialogCallback) d.getRootPane().getClientProperty(DialogCallback.class);
		d.dispose();
		if (d == m_Dialog)
			m_Dialog = null;
		if (callback != null)
			callback.onClose(option);
	}

	/** Closes the dialog showing, if any, as its Cancel would (the probing flows and the shortcut key capture read their state then). */
	public static void closeDialog() {
		inEDT(() -> {
			if (m_Dialog != null)
				close(m_Dialog, DialogOptions.CANCEL);
		});
	}

	public static void scheduleInEDT(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	private static void inEDT(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
