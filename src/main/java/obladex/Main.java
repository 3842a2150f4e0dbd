package obladex;

import ellelio.GcodeEditor;
import obladex.gcode.MachState;

/** The machine-control program's start class. */
public class Main {
	public static Main m_Main;
	public static ToadCommLogger m_ToadCommLogger = new ToadCommLogger();

	public MachState m_ActualMachState;
	public GcodeEditor m_GCodeEditor;
}
