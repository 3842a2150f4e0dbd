/*
 * Builds the Work Offset panel and the touch-off sub-panels it switches between: edge finder,
 * probe, touch plate and probe calibration. newWorkOffsetPanel builds the active-offset selector,
 * the per-axis offset fields and the touch-mode toggles. It then creates each sub-panel as a card
 * keyed by the touch-mode value. Button listeners hand off to setWorkOffset, EdgeProbing,
 * TouchPlateProbing or ProbeCalibration2, which act on the Main passed in. The static touchMode
 * field is shared state: newWorkOffsetPanel must assign it before building the probe card, which
 * reads it.
 */
package obladex;

import com.obladex.uwk.Multiplexer;
import com.obladex.uwk.NumericVariable;
import com.obladex.uwk.Observable;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Label;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;
import com.obladex.uwk.widgets.Widget;

import obladex.gcode.Interpreter;
import obladex.gcode.MachState;

import java.text.DecimalFormat;

public class WorkOffsetPanel {
	/**
	 * Touch-mode variable shared by the toggles and observers; it holds 0 for edge finder, 1 for
	 * probe, 2 for touch plate and 3 for calibration. It is assigned in newWorkOffsetPanel and
	 * stays null until that runs.
	 */
	static SimpleVariable touchMode;

	/**
	 * Creates edge finder table
	 *
	 * @param main
	 * @param State
	 * @return Edge finder panel
	 */
	public static Layout newTouchEdgeFinder(final Main main, final MachState State, Variable formatDF) {
		// Builds two side-by-side panes: an XY pane with four directional touch buttons around a
		// picture, and a Z pane with one touch button and a gage-height entry. Each button, once
		// connected, calls setWorkOffset directly using the current edge-finder diameter and touch
		// value.
		Layout edgeFinderPane;
		Button minusXButton;
		Button plusXButton;
		Button minusYButton;
		Button plusYButton;
		Button touchButton;
		edgeFinderPane = UWKit.newLayout();

		minusXButton = UWKit.newButton("Touch -X");
		plusXButton = UWKit.newButton("Touch +X");
		minusYButton = UWKit.newButton("Touch -Y");
		plusYButton = UWKit.newButton("Touch +Y");
		touchButton = UWKit.newButton("Touch");
		final Layout xyPane = UWKit.newLayout(true, "");
		final Layout zPane = UWKit.newLayout(true, "");
		{
			final Layout rightPane = UWKit.newLayout("");
			rightPane.add(UWKit.newLabel("Edge Finder Diam:"));
			// This field edits the same parameter that the X and Y handlers below read as the
			// edge-finder diameter, so a change here applies to the next touch.
			rightPane.add(UWKit.newTextField(State.getScaledVariable(15151), 16, 7, formatDF, null));
			rightPane.add(UWKit.newLabel(State.getLengthUnit()));
			xyPane.add(rightPane, "cell 1 1 3 1");
		}

		{
			Layout topPane = UWKit.newLayout("flowx");
			topPane.add(plusYButton);
			topPane.add(plusXButton, "gap 100");
			Layout bottomPane = UWKit.newLayout("flowx");
			bottomPane.add(minusXButton);
			bottomPane.add(minusYButton, "gap 100");
			xyPane.add(topPane, "cell 1 2");
			xyPane.add(bottomPane, "cell 1 4,");
		}

		// The compact UI swaps in smaller images; only the picture differs between the two
		// branches.
		if (Main.compactUI())
			xyPane.add(UWKit.newPicture("edge-finder-compact.png"), "cell 1 3, center ");
		else
			xyPane.add(UWKit.newPicture("edge-finder.png"), "cell 1 3, center");
		{
			zPane.add(touchButton, "cell 2 2,center");
			Layout topz = UWKit.newLayout("");
			topz.add(UWKit.newLabel("Gage Height:"));
			topz.add(UWKit.newTextField(State.getScaledVariable(15152), 16, 7, formatDF, null));
			topz.add(UWKit.newLabel(State.getLengthUnit()));
			zPane.add(topz, "cell 1 1,span 2");
		}
		if (Main.compactUI())
			zPane.add(UWKit.newPicture("height-gauge-compact.png"), "cell 1 2");
		else
			zPane.add(UWKit.newPicture("height-gauge.png"), "cell 1 2");

		edgeFinderPane.add(xyPane, "growy");
		edgeFinderPane.add(zPane, "growy");

		final Label xyLabel = UWKit.newLabel("Set XY Origin");
		final Label zLabel = UWKit.newLabel("Set Z Origin");
		xyPane.add(xyLabel, "cell 1 0,right,top");
		zPane.add(zLabel, "cell 1 0,span 2,right,top");

		// Pressing -X sets X to half the diameter below the touch value plus the touch value
		// itself. For example, diameter 0.2 and touch value 0 give -0.1; the +X handler gives
		// +0.1.
		minusXButton.addActionListener(() -> {
			if (main.checkConnected()) {
				// Set X offset
				WorkOffsetPanel.setWorkOffset(main, 0, 1, -0.5 * State.getParamDouble(15151) + State.getParamDouble(15212));
			}
		});

		plusXButton.addActionListener(() -> {
			if (main.checkConnected()) {
				// Set X offset
				WorkOffsetPanel.setWorkOffset(main, 0, -1, 0.5 * State.getParamDouble(15151) + State.getParamDouble(15212));
			}
		});

		minusYButton.addActionListener(() -> {
			if (main.checkConnected()) {
				// Set Y work offset
				WorkOffsetPanel.setWorkOffset(main, 1, 1, -0.5 * State.getParamDouble(15151) + State.getParamDouble(15212));
			}
		});

		plusYButton.addActionListener(() -> {
			if (main.checkConnected()) {
				// Set Y work offset
				WorkOffsetPanel.setWorkOffset(main, 1, -1, 0.5 * State.getParamDouble(15151) + State.getParamDouble(15212));
			}
		});

		// The Z origin is the gage height plus the touch value, so gage 1.0 with touch value 0.05
		// sets Z to 1.05.
		touchButton.addActionListener(() -> {
			if (main.checkConnected()) {
				// Set Z work offset
				WorkOffsetPanel.setWorkOffset(main, 2, -1, State.getParamDouble(15152) + State.getParamDouble(15212));
			}
		});
		return (edgeFinderPane);
	}

	/**
	 * Create the probing panel
	 *
	 * @param main
	 * @param State
	 * @return Probing panel
	 */
	public static Layout newTouchProbe(final Main main, final MachState State, Variable formatDF) {
		// Same layout as the edge-finder pane, but each button starts a new EdgeProbing run
		// instead of setting the offset at once. It also adds a Calibration toggle that switches
		// touchMode to 3.
		Layout probePane;
		Button minusXButton;
		Button plusXButton;
		Button minusYButton;
		Button plusYButton;
		Button touchButton;
		probePane = UWKit.newLayout();

		minusXButton = UWKit.newButton("button_green", "Touch -X");
		plusXButton = UWKit.newButton("button_green", "Touch +X");
		minusYButton = UWKit.newButton("button_green", "Touch -Y");
		plusYButton = UWKit.newButton("button_green", "Touch +Y");
		touchButton = UWKit.newButton("button_green", "Touch");
		final Layout xyPane = UWKit.newLayout(true, "");
		final Layout zPane = UWKit.newLayout(true, "");

		{
			Layout topPane = UWKit.newLayout("flowx");
			topPane.add(plusYButton);
			topPane.add(plusXButton, "gap 100");
			Layout bottomPane = UWKit.newLayout("flowx");
			bottomPane.add(minusXButton);
			bottomPane.add(minusYButton, "gap 100");
			xyPane.add(topPane, "cell 1 2");
			xyPane.add(bottomPane, "cell 1 4,");
		}

		if (Main.compactUI())
			xyPane.add(UWKit.newPicture("probe-xy-compact.png"), "cell 1 3,center");
		else
			xyPane.add(UWKit.newPicture("probe-xy.png"), "cell 1 3,center");

		{
			// With hidemode 3, the layout frees the button's cell when the button is hidden.
			zPane.add(touchButton, "cell 2 2,center, hidemode 3");
			Layout topz = UWKit.newLayout("");
			topz.add(UWKit.newLabel("Gage Height:"));
			topz.add(UWKit.newTextField(State.getScaledVariable(15152), 16, 7, formatDF, null));
			topz.add(UWKit.newLabel(State.getLengthUnit()));
			zPane.add(topz, "cell 1 1,span 2");
		}

		if (Main.compactUI())
			zPane.add(UWKit.newPicture("probe-z-compact.png"), "cell 1 2,center");
		else
			zPane.add(UWKit.newPicture("probe-z.png"), "cell 1 2,center");

		probePane.add(xyPane, "growy, cell 1 1, span 1 2");
		probePane.add(zPane, "cell 2 1");
		// Reads the static touchMode, so this method must run after newWorkOffsetPanel assigns it;
		// otherwise the toggle receives null.
		probePane.add(UWKit.newToggleButton(touchMode, "Calibration", Integer.valueOf(3)), "cell 2 2, growx");

		final Label xyLabel = UWKit.newLabel("Set XY Origin");
		final Label zLabel = UWKit.newLabel("Sets Z Origin");
		xyPane.add(xyLabel, "cell 1 0,right,top");
		zPane.add(zLabel, "cell 1 0,span 2,align right,top");

		State.getNumericVariable(15212).addObserver((v) -> {
			System.out.println(v);
			System.out.println(State.getParamDouble(15212));
		});

		// Each XY probe passes an axis (0 = X, 1 = Y), a direction of +1 or -1 and the touch
		// value. Only the Z probe adds the gage height to the touch value.
		minusXButton.addActionListener(() -> {
			if (main.checkConnected()) {
				// Set X offset
				new EdgeProbing().startProbing(main, 0, 1, State.getParamDouble(15212));
			}
		});

		plusXButton.addActionListener(() -> {
			if (main.checkConnected()) {
				// Set X offset
				new EdgeProbing().startProbing(main, 0, -1, State.getParamDouble(15212));
			}
		});

		minusYButton.addActionListener(() -> {
			if (main.checkConnected()) {
				// Set Y work offset
				new EdgeProbing().startProbing(main, 1, 1, State.getParamDouble(15212));
			}
		});

		plusYButton.addActionListener(() -> {
			if (main.checkConnected()) {
				// Set Y work offset
				new EdgeProbing().startProbing(main, 1, -1, State.getParamDouble(15212));
			}
		});

		touchButton.addActionListener(() -> {
			if (main.checkConnected()) {
				// Set Z work offset
				new EdgeProbing().startProbing(main, 2, -1, State.getParamDouble(15152) + State.getParamDouble(15212));
			}
		});

		return (probePane);
	}

	/*
	 * Creates a widget with a label and a textfield
	 */
	private static Widget newEntry(String text, Variable variable, MachState state, Variable formatDF) {
		// Puts a label, a text field and a length-unit label in a fresh layout. The unit label
		// gets wrap, so anything added afterwards goes on the next row.
		Layout ret;

		ret = UWKit.newLayout();
		ret.add(UWKit.newLabel(text), "align right");
		ret.add(UWKit.newTextField(variable, 16, 7, formatDF, null));
		ret.add(UWKit.newLabel(state.getLengthUnit()), "wrap");

		return ret;
	}

	/*
	 * Creates a widget with just a textfield
	 */
	private static Widget newEntry(Variable variable, MachState state, Variable formatDF) {
		// Same field widths and format as the labelled version, but with no label or unit text.
		Layout ret;

		ret = UWKit.newLayout();
		ret.add(UWKit.newTextField(variable, 16, 7, formatDF, null));

		return ret;
	}

	/*
	 * Creates a widget with a label and a textfield. Label is on the left
	 */
	private static void addEntry(Layout layout, String layoutConstraints, String label, Variable variable, MachState state, Variable formatDF) {
		// Adds three widgets straight into the caller's layout rather than wrapping them. The
		// constraint applies only to the trailing unit label, and the caller usually passes wrap
		// to end the row there.
		layout.add(UWKit.newLabel(label));
		layout.add(UWKit.newTextField(variable, 16, 7, formatDF, null));
		layout.add(UWKit.newLabel(state.getLengthUnit()), layoutConstraints);
	}

	/*
	 * Creates all probe calibration-related widgets and places them in a layout
	 */
	public static Layout newCalibratePane(final Main main, final MachState state, Variable formatDF) {
		// Lays out four offset entries around the ruby picture at the centre cell: one above, one
		// left, one right and one below. The calibration button and the ring-gauge picture go to
		// the left, with probe and gage diameter entries above and below.
		Layout pane;
		pane = UWKit.newTitledLayout("Calibrated Probe Offsets");
		pane.add(UWKit.newPicture("ruby.png"), "cell 2 2");

		pane.add(newEntry(state.getScaledVariable(67108865, 1), state, formatDF), "cell 2 1");
		pane.add(newEntry(state.getScaledVariable(67108864, 0), state, formatDF), "cell 1 2");
		pane.add(newEntry(state.getScaledVariable(67108865, 0), state, formatDF), "cell 3 2");
		pane.add(newEntry(state.getScaledVariable(67108864, 1), state, formatDF), "cell 2 3");

		// The three labels share cell 3 3 through split 3 and show the length unit in brackets,
		// for example "(mm)".
		pane.add(UWKit.newLabel("("), "cell 3 3,align right,split 3");
		pane.add(UWKit.newLabel(state.getLengthUnit()), "cell 3 3");
		pane.add(UWKit.newLabel(")"), "cell 3 3");

		Layout rubyPane;
		rubyPane = UWKit.newLayout();
		final Button calibrate = UWKit.newButton("button_green", "CALIBRATE");
		// Starts calibration with the value currently in the Gage Diameter field below. That value
		// is read when the button is pressed, not when the panel is built.
		calibrate.addActionListener(() -> {
			new ProbeCalibration2().startCalibration(main, state.getParamDouble(15193));
		});
		rubyPane.add(calibrate, "center");
		if (Main.compactUI())
			rubyPane.add(UWKit.newPicture("ring-gauge-compact.png"), "wrap");
		else
			rubyPane.add(UWKit.newPicture("ring-gauge.png"), "wrap");

		Layout gageDiameterPane;
		gageDiameterPane = UWKit.newLayout(true, "");
		gageDiameterPane.add(newEntry("Probe Diameter:", state.getScaledVariable(15213), state, formatDF), "cell 2 1, span 2");
		gageDiameterPane.add(rubyPane, "cell 1 2");
		gageDiameterPane.add(pane, "cell 2 2");
		gageDiameterPane.add(newEntry("Gage Diameter:", state.getScaledVariable(15193), state, formatDF), "cell 1 3");

		return (gageDiameterPane);
	}

	/**
	 * Create the touch plate panel
	 *
	 * @param main
	 * @param State
	 * @return Touch plate panel
	 */
	public static Layout newTouchPlate(final Main main, final MachState State, Variable formatDF) {
		// Four corner buttons each start a TouchPlateProbing run for their corner. The side
		// entries set the options and sizes that the probing routine reads: probe Z, probe
		// alignment, tool diameter, plate edge width and plate thickness.
		Layout platePane;
		Button botLeftButton;
		Button topRightButton;
		Button botRightButton;
		Button topLeftButton;
		platePane = UWKit.newLayout();

		botLeftButton = UWKit.newButton("button_green", "Touch\nBot.Left");
		topRightButton = UWKit.newButton("button_green", "Touch\nTop Right");
		botRightButton = UWKit.newButton("button_green", "Touch\nBot. Right");
		topLeftButton = UWKit.newButton("button_green", "Touch\nTop Left");
		final Layout platePane2 = UWKit.newLayout(true, "");
		final Layout zPane = UWKit.newLayout(true, "");

		{
			Layout topRight = UWKit.newLayout("");
			topRight.add(UWKit.newCheckBox(State.getVariable(15209), "Probe Z"), "skip,wrap,span 2");
			topRight.add(UWKit.newCheckBox(State.getVariable(15210), "Probe alignment"), "skip,wrap,,span 2");
			addEntry(topRight, "align left, wrap", "Tool diameter:", State.getScaledVariable(15211), State, formatDF);
			Button useToolButton = UWKit.newButton("Use Current Tool");
			// Copies the selected tool's diameter into the tool-diameter parameter that the field
			// above displays.
			useToolButton.addActionListener(() -> {
				State.setParam(15211, Double.valueOf(State.getSelecteToolDiameter()));
			});
			topRight.add(useToolButton, "skip, wrap,span 2");
			addEntry(topRight, "align left, wrap", "Plate edge width:", State.getScaledVariable(15207), State, formatDF);
			addEntry(topRight, "align left, wrap", "Plate thickness:", State.getScaledVariable(15208), State, formatDF);

			platePane2.add(topRight, "cell 2 1 1 3");
		}
		{
			Layout topPane = UWKit.newLayout("flowx");
			topPane.add(topLeftButton);
			topPane.add(topRightButton, "gap 80");
			Layout bottomPane = UWKit.newLayout("flowx");
			bottomPane.add(botLeftButton);
			bottomPane.add(botRightButton, "gap 80");
			platePane2.add(topPane, "cell 1 1, top, hidemode 3");
			platePane2.add(bottomPane, "cell 1 3, bottom, hidemode 3");
		}

		if (Main.compactUI())
			platePane2.add(UWKit.newPicture("touch-plate2-compact.png"), "cell 1 2, center");
		else
			platePane2.add(UWKit.newPicture("touch-plate2.png"), "cell 1 2,center");
		{
			Layout topz = UWKit.newLayout("");
			topz.add(UWKit.newLabel("Gage Height:"));
			topz.add(UWKit.newTextField(State.getScaledVariable(15152), 16, 7, formatDF, null));
			topz.add(UWKit.newLabel(State.getLengthUnit()));
			zPane.add(topz, "cell 1 0,span 2");
		}
		if (Main.compactUI())
			zPane.add(UWKit.newPicture("set-z-compact.png"), "cell 1 1");
		else
			zPane.add(UWKit.newPicture("set-z.png"), "cell 1 1");
		platePane.add(platePane2, "growy");

		final Label xyLabel = UWKit.newLabel("Set XYZ Origin");
		platePane2.add(xyLabel, "cell 2 0,right,top");

		botLeftButton.addActionListener(() -> {
			if (main.checkConnected()) {
				new TouchPlateProbing().startTouch(main, TouchPlateProbing.Corner.BOTTOM_LEFT);
			}
		});

		topRightButton.addActionListener(() -> {
			if (main.checkConnected()) {
				new TouchPlateProbing().startTouch(main, TouchPlateProbing.Corner.TOP_RIGHT);
			}
		});

		botRightButton.addActionListener(() -> {
			if (main.checkConnected()) {
				new TouchPlateProbing().startTouch(main, TouchPlateProbing.Corner.BOTTOM_RIGHT);
			}
		});

		topLeftButton.addActionListener(() -> {
			if (main.checkConnected()) {
				new TouchPlateProbing().startTouch(main, TouchPlateProbing.Corner.TOP_LEFT);
			}
		});


		return (platePane);
	}

	/**
	 * Creates the Work Offset panel
	 *
	 * @param main
	 * @return Work Offset panel
	 */
	public static Layout newWorkOffsetPanel(final Main main, final MachState State) {
		// The DRO format variable is created once and passed to every sub-panel, so all numeric
		// fields share one display format.
		Variable formatDF = State.getDroFormatVariable();
		Layout pane = UWKit.newTitledLayout("Work Offset", "flowy,insets 2");

		// Left part of panel
		Layout labelPane = UWKit.newLayout("flowx");
		Layout rightPane = UWKit.newLayout("flowy,");
		Layout axisPane = UWKit.newLayout(true, "flowx,");
		// The compact UI uses a narrower field for the active-offset number.
		int pixWidth = Main.compactUI() ? 20 : 24;
		TextField activeField = UWKit.newTextField(State.getVariable(5220), pixWidth, 3, new DecimalFormat("0"), null);

		SimpleVariable offsetName = new SimpleVariable("");
		Label nl = UWKit.newLabel(offsetName);

		// Android shows only four axis fields; other platforms show six, each labelled by
		// Interpreter.getAxisLetter(i).
		int numFields = Main.isAndroid() ? 4 : 6;
		TextField[] fields = new TextField[numFields];
		for (int i = 0; i < numFields; i++) {
			final int index = i;
			// Each field is a Multiplexer keyed on the active-offset variable. getVariable ignores
			// its argument and adds the field's axis index to getWorkOffsetBaseIndex(), so a field
			// always shows the active offset's entry for its axis.
			fields[i] = UWKit.newTextField(new Multiplexer(State.getVariable(5220)) {
				@Override
				public Variable getVariable(Variable active) {
					return State.getScaledVariable(State.getWorkOffsetBaseIndex() + index);
				}
			}, 16, 7, formatDF, null);
		}

		// Create button group for all the 5 work offset buttons
		ToggleButton[] buttons = new ToggleButton[6];
		// Toggles 1 to 5 set the active offset to i and are labelled with the matching G code. For
		// example, i = 1 gives "1 (G54)" and i = 5 gives "5 (G58)".
		for (int i = 1; i <= 5; i++) {
			ToggleButton button = UWKit.newToggleButton(State.getVariable(5220), i + " (G5" + (4 + i - 1) + ")", Integer.valueOf(i));
			buttons[i - 1] = button;
			rightPane.add(button);
		}

		labelPane.add(UWKit.newLabel("Active Offset:"));
		labelPane.add(activeField);
		labelPane.add(nl);

		for (int i = 0; i < numFields; i++) {
			axisPane.add(UWKit.newLabel(Interpreter.getAxisLetter(i) + ":"));
			axisPane.add(fields[i], "wrap");
		}

		// Rotation entry of the active work offset, shown in degrees
		Multiplexer rotVariable = new Multiplexer(State.getVariable(5220)) {
			@Override
			public Variable getVariable(Variable active) {
				return State.getScaledVariable(State.getWorkOffsetBaseIndex() + 19);
			}
		};
		// The rotation entry uses slot 19 from the active offset's base index.
		axisPane.add(UWKit.newLabel("Rot:"));
		// The value is divided by π/180 to convert stored radians to degrees, so 0.5236 shows as
		// about 30.
		axisPane.add(UWKit.newTextField(UWKit.divide(rotVariable, Math.PI / 180), 16, 7, formatDF, null));

		pane.add(labelPane, "cell 1 1,span 2");
		{
			Layout touchModePane = UWKit.newLayout("");

			// Must be assigned before the cards are built, because newTouchProbe reads touchMode.
			touchMode = State.getVariable(15189);

			touchModePane.add(UWKit.newToggleButton(touchMode, "EDGE FINDER", Integer.valueOf(0)));
			touchModePane.add(UWKit.newToggleButton(touchMode, "TOUCH PLATE", Integer.valueOf(2)));
			touchModePane.add(UWKit.newToggleButton(touchMode, "PROBE", Integer.valueOf(1)));
			Layout touchValuePane = UWKit.newLayout("");
			touchValuePane.add(UWKit.newLabel("Touch value:"), "push, align right");
			touchValuePane.add(UWKit.newTextField(State.getScaledVariable(15212), 16, 7, formatDF, null));
			touchValuePane.add(UWKit.newLabel(State.getLengthUnit()));
			touchModePane.add(touchValuePane);

			// The touch value field shows only for edge finder (0) and probe (1). Touch plate and
			// calibration hide it.
			touchMode.addObserver((Observable v) -> {
				touchValuePane.setVisible((((Integer) touchMode.getValue()).intValue() == 0 || ((Integer) touchMode.getValue()).intValue() == 1));
			});
			pane.add(touchModePane, "cell 3 1, span 2, growx");

		}
		pane.add(rightPane, "cell 1 2,top");
		pane.add(axisPane, "cell 2 2,top");

		// Card names are the string forms of the touchMode values, so the observer below selects
		// the card by calling toString on the mode.
		CardLayout contoursDetailPane = UWKit.newCardLayout();
		contoursDetailPane.addCard("0", newTouchEdgeFinder(main, State, formatDF));
		contoursDetailPane.addCard("1", newTouchProbe(main, State, formatDF));
		contoursDetailPane.addCard("2", newTouchPlate(main, State, formatDF));
		contoursDetailPane.addCard("3", newCalibratePane(main, State, formatDF));

		pane.add(contoursDetailPane, "cell 3 2,growy,span 3,hidemode 3");

		// Registered after all four cards exist, so any mode value from 0 to 3 finds its card.
		touchMode.addObserver((Observable v) -> {
			contoursDetailPane.selectCard(touchMode.getValue().toString());
		});

		// Registers touchMode with the values 0 through 3 with m_ScreenCap. The push and pop calls
		// bracket these additions.
		Main.m_ScreenCap.push(touchMode);
		Main.m_ScreenCap.addValue(0);
		Main.m_ScreenCap.addValue(1);
		Main.m_ScreenCap.addValue(2);
		Main.m_ScreenCap.addValue(3);
		Main.m_ScreenCap.pop();

		// Listener for active offset
		State.getVariable(5220).addObserver(new VariableObserver() {
			@Override
			public void valueChanged(Variable v) {
				// Index 1 to 5 maps to G54 to G58, and 6 or more maps to G59P followed by the
				// index. For example, 2 gives "(G55)" and 7 gives "(G59P7)".
				int idx = ((NumericVariable) v).intValue();
				offsetName.setValue("(" + ((idx >= 6) ? "G59P" + idx : ("G" + (54 + idx - 1))) + ")");
			}
		});

		return pane;
	}

	/**
	 * Set work offset from DRO values
	 *
	 * @param main
	 * @param axis
	 */
	public static void setWorkOffset(final Main main, final int axis, final int side, final double val) {
		// make sure main's state is good
		main.m_MachController.syncMachStateWithMotorPositions();
		// Syncing with the motor positions first makes the machine state current before the axis
		// offset is set, so the offset is computed from the current position.
		main.m_MachController.getMachState().setWorkOffsetFromLocal(axis, val);
	}

}
