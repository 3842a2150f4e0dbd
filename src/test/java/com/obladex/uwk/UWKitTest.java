/*
 * Checks the widget kit's two-way bindings between Variables and Swing components: formatted text
 * fields that parse input back, toggle buttons sharing one variable, a Multiplexer following a
 * selector with a divided view over it, and the non-modal dialog helpers. Components are updated
 * on the event dispatch thread, so after each change a test runs an empty task through edt before
 * reading a component. dialog and buttons locate what a helper put on screen so it can be clicked.
 */
package com.obladex.uwk;

import static org.junit.jupiter.api.Assertions.*;

import com.obladex.uwk.DialogCallback.DialogOptions;
import com.obladex.uwk.widgets.ToggleButton;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class UWKitTest {
	/**
	 * invokeAndWait returns only after r has run, and events queued earlier run first, so an empty
	 * runnable acts as a barrier.
	 */
	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	@Test
	void textFieldShowsVariableAndWritesBack() throws Exception {
		SimpleVariable format = new SimpleVariable(new DecimalFormat("0.00"));
		SimpleVariable v = new SimpleVariable(Double.valueOf(1));
		JTextField f = (JTextField) UWKit.newTextField(v, 16, 7, format, null).getComponent();
		// The field fills itself on the event thread, so the barrier has to come before reading
		// its text.
		edt(() -> {});
		assertEquals("1.00", f.getText());
		v.setValue(Double.valueOf(2.5));
		edt(() -> {});
		assertEquals("2.50", f.getText());
		// postActionEvent inside the event thread acts like pressing Enter; the text parsed
		// through "0.00" gives 7.26.
		edt(() -> { f.setText("7.26"); f.postActionEvent(); });
		assertEquals(Double.valueOf(7.26), v.getValue());
		// a new format shows at once; text that does not parse is put back
		format.setValue(new DecimalFormat("0.0"));
		edt(() -> { f.setText("abc"); f.postActionEvent(); });
		// With the new "0.0" format, the restored text shows 7.26 rounded to one place, 7.3, while
		// the variable keeps 7.26.
		assertEquals("7.3", f.getText());
		assertEquals(Double.valueOf(7.26), v.getValue());

		// an Integer variable stays Integer; the text written back is parsed by the format
		NumericVariable n = new NumericVariable(Integer.valueOf(1));
		JTextField g = (JTextField) UWKit.newTextField(n, 24, 3, new DecimalFormat("0"), null).getComponent();
		edt(() -> { g.setText("4"); g.postActionEvent(); });
		assertEquals(Integer.valueOf(4), n.getValue());
		assertEquals(4, n.intValue());
	}

	@Test
	void toggleButtonsOfOneVariableActAsGroup() throws Exception {
		SimpleVariable mode = new SimpleVariable(Integer.valueOf(0));
		AbstractButton[] b = new AbstractButton[3];
		for (int i = 0; i < 3; i++)
			b[i] = (AbstractButton) UWKit.newToggleButton(mode, "m" + i, Integer.valueOf(i)).getComponent();
		// Clicking button 2 stores its Integer 2 in the shared variable and deselects the others.
		edt(() -> b[2].doClick());
		assertEquals(2, mode.getValue());
		assertFalse(b[0].isSelected());
		assertTrue(b[2].isSelected());
		// pressing the selected one keeps it selected; a value set elsewhere moves the selection
		edt(() -> b[2].doClick());
		assertTrue(b[2].isSelected());
		// A Double 1.0 still selects the button bound to Integer 1, so the match is by numeric
		// value, not by type.
		mode.setValue(Double.valueOf(1));
		edt(() -> {});
		assertTrue(b[1].isSelected());
		assertFalse(b[2].isSelected());
		assertTrue(new ToggleButton(mode, "x", Integer.valueOf(1)).getComponent() instanceof AbstractButton);
	}

	@Test
	void multiplexerFollowsSelectedVariableAndDivideScales() {
		SimpleVariable sel = new SimpleVariable(Integer.valueOf(0));
		SimpleVariable[] vars = { new SimpleVariable(Double.valueOf(10)), new SimpleVariable(Double.valueOf(20)) };
		// getVariable picks the backing variable by the selector's Integer value: 0 gives vars[0]
		// and 1 gives vars[1].
		Multiplexer m = new Multiplexer(sel) {
			@Override
			public Variable getVariable(Variable active) {
				return vars[(Integer) active.getValue()];
			}
		};
		// Reads through the multiplexer divided by 2: 10 gives 5.0 now, and 20 gives 10.0 after
		// the switch.
		Variable d = UWKit.divide(m, 2);
		List<Object> seen = new ArrayList<Object>();
		// the three observer shapes the callers use
		d.addObserver((Observable o) -> seen.add("o"));
		d.addObserver(o -> seen.add(o.getValue()));
		d.addObserver(new VariableObserver() {
			@Override
			public void valueChanged(Variable v) {
				seen.add(v);
			}
		});
		// Each observer is called once when added, in the order added, which fixes the expected
		// list.
		assertEquals(List.of("o", 5.0, d), seen);
		seen.clear();
		sel.setValue(Integer.valueOf(1));
		assertEquals(List.of("o", 10.0, d), seen);
		// vars[0] is no longer selected, so its change reaches no observer and the list stays at
		// three entries.
		vars[0].setValue(Double.valueOf(11));
		assertEquals(3, seen.size());
		// A write is multiplied back by 2 into the selected variable only: 4 becomes 8.0 in
		// vars[1], and vars[0] stays 11.
		d.setValue(Double.valueOf(4));
		assertEquals(8.0, vars[1].getValue());
		assertEquals(11.0, vars[0].getValue());
		assertEquals(4.0, d.getValue());
	}

	/**
	 * Window.getWindows also returns hidden windows, so isShowing keeps closed dialogs from
	 * matching; null means no showing dialog has that title.
	 */
	private static JDialog dialog(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
				return (JDialog) w;
		return null;
	}

	/**
	 * Descends into every container, so buttons nested in panels are found in tree order; out is
	 * returned so the call can be used inline.
	 */
	private static List<AbstractButton> buttons(Container c, List<AbstractButton> out) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton)
				out.add((AbstractButton) k);
			if (k instanceof Container)
				buttons((Container) k, out);
		}
		return out;
	}

	@Test
	void dialogsCallBackByButtonAndCloseDialog() throws Exception {
		List<DialogOptions> answers = new ArrayList<DialogOptions>();
		// The null middle label leaves that button out, which is why exactly two buttons are
		// expected.
		UWKit.showConfirmDialog("Probing", "Confirm?<br>Yes starts.", "Yes", null, "Cancel", answers::add);
		edt(() -> {});
		JDialog d = dialog("Probing");
		assertFalse(d.isModal());
		List<AbstractButton> b = buttons(d.getContentPane(), new ArrayList<AbstractButton>());
		assertEquals(2, b.size());
		assertEquals("Yes", b.get(0).getText());
		assertEquals("Cancel", b.get(1).getText());
		// One click closes the dialog and delivers YES once to the callback.
		edt(() -> b.get(0).doClick());
		assertFalse(d.isShowing());
		assertEquals(List.of(DialogOptions.YES), answers);

		// a new dialog closes the open one without its callback; closeDialog closes it as Cancel would
		answers.clear();
		UWKit.showErrorDialog("Old", "old", null, "No", null, o -> answers.add(null));
		UWKit.showInformationDialog("Progress", "Running", null, null, "Cancel", answers::add);
		edt(() -> {});
		assertNull(dialog("Old"));
		UWKit.closeDialog();
		edt(() -> {});
		assertNull(dialog("Progress"));
		// Old's callback would have added null, so a list holding only CANCEL shows it was never
		// called.
		assertEquals(List.of(DialogOptions.CANCEL), answers);
	}
}
