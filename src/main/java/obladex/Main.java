package obladex;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.UWKit;

import allalio.MachSimulator;
import ellelio.GcodeEditor;
import obladex.gcode.FilePos;
import obladex.gcode.MachState;
import obladex.gcode.Parser;

/**
 * The machine-control program: the machine state, the motor controller (the simulated board, or
 * with the argument "real" the USB board), the work offsets with probing, the g-code view and the
 * shortcuts.
 */
public class Main {
	public static Main m_Main;
	public static MainWindow m_MainWindow;
	public static ToadCommLogger m_ToadCommLogger = new ToadCommLogger();
	public static ScreenCap m_ScreenCap = new ScreenCap();
	/** Where the actual machine state is kept between runs: read at start, written when the window closes. */
	public static File m_StateFile = new File("machstate.txt");

	public MachState m_ActualMachState;
	public GcodeEditor m_GCodeEditor;
	public MachController m_MachController;
	public ToolpathDisplayPanel m_ToolpathDisplayPanel;
	public UserActions m_Actions;
	public ShortcutManager m_ShortcutManager;
	private MachSimulator m_Simulator;

	public static boolean compactUI() {
		return false;
	}

	public static boolean isAndroid() {
		return false;
	}

	/** Builds the program and its window (on the Swing thread) and connects the board. */
	public Main(boolean realBoard) {
		m_Main = this;
		m_ActualMachState = new MachState("ACTUAL", true);
		for (int a = 0; a < 3; a++)
			m_ActualMachState.setParam(MachState.AXIS_SCALER, a, 100.0); // steps per mm
		try {
			if (m_StateFile.exists())
				m_ActualMachState.load(m_StateFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		m_MachController = new MachController(m_ActualMachState);
		m_GCodeEditor = new GcodeEditor(true, new File("main.ngc"));
		m_GCodeEditor.addText("%!SIMU STOCK 0.1 100 60 20 -50 -30 -20\nT 10\nG0 X0 Y0 Z10\nG1 Z-2 F300\nG1 X25\nG3 X0 Y25 I0 J0\nG0 Z10\nM2\n");
		m_ToolpathDisplayPanel = new ToolpathDisplayPanel(m_MachController);
		m_Actions = new UserActions(this);
		m_ShortcutManager = new ShortcutManager(this);
		m_ShortcutManager.loadShortcuts(m_ActualMachState);
		m_MainWindow = new MainWindow(this);
		m_MachController.m_MotorController.setConnectionState(realBoard ? ConnectionState.CONNECTED : ConnectionState.SIMULATION);
	}

	/** True while connected to the board or simulating; otherwise says why not. */
	public boolean checkConnected() {
		ConnectionState s = m_MachController.getConnectionState();
		if (s == ConnectionState.CONNECTED || s == ConnectionState.SIMULATION)
			return true;
		UWKit.showErrorDialog("Not Connected", "The motor controller is not connected: " + s.toString().toLowerCase().replace('_', ' ') + ".", null, null, "OK", null);
		return false;
	}

	/** Writes the actual machine state to the state file. */
	void saveState() {
		try {
			m_ActualMachState.save(m_StateFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Simulates the main program in the simulator's own window; the simulator is made on the first call. */
	void simulate() {
		if (m_Simulator == null)
			m_Simulator = new MachSimulator();
		m_Simulator.resimulate();
	}

	/**
	 * Runs the main program on the machine, marking the line whose moves are being run; a failure
	 * or Stop Cycle is shown, a parse error's line marked.
	 */
	void runMainProgram() {
		if (!checkConnected())
			return;
		m_GCodeEditor.setErrorLine(-1);
		m_MainWindow.m_Message.setText("");
		Timer marker = new Timer(100, e -> {
			FilePos pos = m_MachController.getRunningPos();
			if (pos != null)
				m_GCodeEditor.setCurrentLine(pos.m_Line);
		});
		marker.start();
		m_MainWindow.execute(m_GCodeEditor.getText(), e -> {
			marker.stop();
			m_GCodeEditor.setCurrentLine(-1);
			if (e instanceof Parser.ParseException)
				m_GCodeEditor.setErrorLine(((Parser.ParseException) e).m_FilePos.m_Line);
			if (e != null)
				m_MainWindow.setButtonErrorAndBeep(e.getMessage());
		});
	}

	public static void main(String[] args) throws Exception {
		SwingUtilities.invokeAndWait(() -> new Main(args.length > 0 && args[0].equals("real")));
	}
}
