package allalio;

import obladex.gcode.FilePos;
import obladex.gcode.FileReader;
import obladex.gcode.Interpreter;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;
import obladex.gcode.Preprocessor;
import obladex.gcode.RadiusCompensator;
import obladex.planner.MovePipeline;
import obladex.planner.QuinticToolPathPlanner;
import obladex.planner.ToolPathPlannerInterface;

/**
 * G-code simulator that runs a program through the tool path planner and mills the
 * resulting moves into a virtual stock, showing the resulting height map.
 */
public class MachSimulator implements Preprocessor {
    private SimuListener m_SimuListener;

    /**
     * Own OpenGL display window, if one was created
     */
    private OpenGLWindow m_OpenGLWindow;

    private MachState m_State;
    private VirtualStock m_Stock;
    private VirtualTool m_Tool;
    /**
     * Tool table indexed directly by tool number, so tool numbers must lie in 0..256; any other
     * number throws ArrayIndexOutOfBoundsException.
     */
    private VirtualTool m_Tools[] = new VirtualTool[257];
    /**
     * -1 matches no tool number, so the first move after a stock exists always selects a tool.
     */
    private int m_ToolNo = -1;;    // we need cache for the moves to feed to OpenCl

    private long m_t0;
    private int m_MoveIndex;
    /**
     * Flat x,y,z triples in stock cell units; 6 * 1024 * 1024 ints hold 2,097,152 positions before
     * a forced cut.
     */
    private int m_Moves[] = new int[ 1024 * 1024 * 6];
    /**
     * Millimetres per cell; 12.3 mm at 0.1 becomes 123 cells. Replaced by the STOCK line.
     */
    private double m_Reso = 0.1;

    // stock size in mm
    private double m_SizeX;
    private double m_SizeY;
    private double m_SizeZ;

    private double m_OriginX;
    private double m_OriginY;
    private double m_OriginZ;

    // tool diameters in mm
    private double m_ShankDia;
    private double m_CutDia;

    // radiuses of the tool corners in mm
    private double m_CornerRadius;
    // face angle in degrees
    private double m_FaceAngle;
    // side angle in degrees
    private double m_SideAngle;

    String m_FileName;
    FileReader.FileAccessor m_Accessor;

    /**
     * Guards the m_Cmd handshake between callers of simulate/resimulate and the worker thread.
     */
    Object  sema4=new Object();
    volatile Command m_Cmd;
    /**
     * Written by the caller and read by the worker when it parses, hence volatile.
     */
    volatile int m_StopAtLine;

    /**
     * Create GCode simulator without own 3D view.
     */
    public MachSimulator(SimuListener listener) {
        // No own window; finished height maps go to the listener only.
        this(false);
        m_SimuListener=listener;
    }

    /**
     * Create GCode simulator with own 3D view.
     */
    public MachSimulator() {
        this(true);
    }

    /**
     * In case there is no simulation view give as parameter, create own.
     * @param createWindow true if window is to be created.
     */
    public MachSimulator(boolean createWindow) {
        // start the simulator working thread before the 3D window is created and run
        new Thread(() -> runInBackground()).start();

        if (createWindow) {
            // Window starts with no height map; the simulation supplies one later.
            m_OpenGLWindow = AuxStuff.showHeightmapAs3D(null, 100, 100);
            m_OpenGLWindow.run();
        }
    }

    /**
     * Set tool geometry to internal tool table. The geometry is taken from the last configured shank diameter,
     * cutting diameter, corner radius, face angle and side angle.
     *
     * @param toolNo Refers to the tool number at the tool table.
     * @param toolDia Tool diameter in mm. (unused)
     */
    public void configureTool(int toolNo, double toolDia) {
        // Geometry stays in mm; VirtualTool turns it into cells at the stock's resolution, e.g. a
        // 6 mm diameter at 0.1 mm gives 60 cells. toolNo must be in 0..256.
        m_Tools[toolNo] = new VirtualTool(m_ShankDia, m_CutDia, m_CornerRadius, Math
                .toRadians(m_FaceAngle), Math.toRadians(m_SideAngle));
    }

    /**
     * Actual simulation takes place in this method: the collected moves are cut into the stock and the 3D view is
     * updated.
     * @param pos file position of the G-code being processed, or null
     */
    private void processMoves(FilePos pos) {
        // Without a stock nothing is cut; the buffered moves and m_MoveIndex are kept.
        if (m_Stock == null)
            return;

        if (m_MoveIndex == 0)
            return;

        m_t0 = System.nanoTime();

        // Positions are packed as triples, so the count is m_MoveIndex / 3.
        m_Stock.queueCut(m_Moves, 0, 3, m_MoveIndex / 3);
        // Blocks until the device has finished, so the height map read below includes this cut.
        m_Stock.finalizeCut();

        long t1 = System.nanoTime();
        // Moves buffered before the STOCK line come with no tool selected; the stock ignored them.
        long cells = m_Tool != null ? m_Tool.getSize(m_Stock.getReso()) : 0;
        long totalCells = m_MoveIndex / 3 * cells * cells;
        long time = (t1 - m_t0);

        // Reset only after the cut, so the same moves are never cut twice.
        m_MoveIndex = 0;
        // The file position lets the view relate the map to a G-code line.
        if (m_OpenGLWindow != null)
            m_OpenGLWindow.updateHeightMap(
                    GLShape.createHeightMap(m_Stock.getSizeX(), m_Stock.getSizeY(), 1, 1, m_Stock.getHeightMap()), pos);
    }

    /**
     * Machine simulator runs in it's own thread.
     */
    private void runInBackground() {
        // The worker never exits; each START runs one simulation and then waits again.
        while (true) {
            synchronized (sema4) {
                // wait until a command to start a simulation is received here
                while (m_Cmd!=Command.START) {
                    // abort command decoded already, release the sema4, notify that we are ready to process the next command
                    if (m_Cmd==Command.STOP)
                        m_Cmd=Command.STOPPED;
                    try {
                        // The timeout lets a STOP be noticed even without a notify; simulate()
                        // sets STOP without notifying.
                        sema4.wait(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // set command to started, notify whom it may concern
                m_Cmd=Command.STARTED;
            }
            try {
                // Per-run state is cleared so the stock and tools of the previous program do not
                // carry over; the old stock's OpenCL context is released.
                if (m_Stock != null)
                    m_Stock.close();
                m_Stock = null;
                m_Tool = null;
                m_Tools = new VirtualTool[257];
                m_ToolNo = -1;
                // an aborted run leaves its last moves here
                m_MoveIndex = 0;
                Interpreter interpreter=new Interpreter();
                // this is the start of the processing chain
                Parser parser=new Parser(interpreter);
                // Parsing ends at m_StopAtLine; the three-argument simulate passes -1.
                Machcode head=parser.parseFile(m_State, m_Accessor, m_FileName, m_StopAtLine, null);
                // The parameter is scaled by 1/100, e.g. 50 gives 0.5; the radius is forced to 0
                // when the boolean parameter is off.
                double r=m_State.getParamDouble(15171)/100.0;
                if(!m_State.getParamBoolean(15170))
                    r=0.0;
                RadiusCompensator.process(head, r, m_State.getParamDouble(15173)/100);

                MovePipeline pipeline=new MovePipeline() {
                    // tag (Machcode) of the moves currently being collected
                    Object m_CurrentTag=null;

                    @Override
                    public void queueMove(Object tag, double[] pos) throws InterruptedException {

                        // Read on every move so that a tool number set through SET_PARAMETER takes
                        // effect in program order.
                        int toolNo=m_State.getParamInt(15147);
                        // A new tag starts a new block: pending moves are cut first and reported
                        // with the new block's file position. tag must be a Machcode.
                        if(tag!=m_CurrentTag){
							m_CurrentTag = tag;
							processMoves(((Machcode)tag).m_FilePos);
                        }
						// On a tool change, moves of the old tool are cut first; the position
						// passed with the change is the new tool's first. Tool changes wait until a
						// stock exists.
						if (m_ToolNo != toolNo && m_Stock != null) {
							processMoves(null);
							m_ToolNo = toolNo;
							m_Tool = m_Tools[toolNo];
							if (m_Tool == null) {
								// A tool without configured geometry falls back to a flat cylinder
								// with the machine state's tool diameter.
								double dia = m_State.getToolDiameter(m_ToolNo);
								m_Tool = new VirtualTool(dia, dia, 0, 0, 0);
								m_Tools[toolNo] = m_Tool;
							}
							m_Stock.setTool(m_Tool);
						}
						// Cuts early so that a full triple always fits.
						if ((m_MoveIndex + 3) >= m_Moves.length)
							processMoves(null);
						// mm to cells, truncated toward zero: 12.37 / 0.1 gives 123 and -0.05
						// gives 0.
						m_Moves[m_MoveIndex++] = (int) (pos[0] / m_Reso);
						m_Moves[m_MoveIndex++] = (int) (pos[1] / m_Reso);
						m_Moves[m_MoveIndex++] = (int) (pos[2] / m_Reso);
					}

                    @Override
                    public void flush() throws InterruptedException {
                        processMoves(null);
                    }
                };
                ToolPathPlannerInterface planner=new QuinticToolPathPlanner("SIMULATION", 6, pipeline, null);
                planner.setParameters( m_State.getParamDouble(15172), m_State.getParamDouble(15150), m_State.getParamDouble(15149), m_State.getParamDouble(15148),  m_State.getParamDouble(15169));
                // The planner's scalers stay 1: the pipeline takes mm, not the machine's motor steps.
                // Planning starts from the machine's current axis position.
                planner.startPlanner(true, m_State.getAxisPos());
                // an aborted simulation skips the final flush and view update
                simulation: {
                for (Machcode m=head;m!=null;){
						// STOP is checked once per block; leaving through the label skips the
						// final flush and height map updates.
						if (m_Cmd == Command.STOP)
							break simulation;
						try {
							switch (m.m_Type) {
							case COMMENT:
								preprocess(((Machcode.Comment) m).m_Comment);
								break;
							case STOP:
								// A program stop ends the loop normally, so the final flush and
								// updates still happen.
								m = null;
								continue;
							case SET_PARAMETER:
								// Flushed first so queued moves are planned and cut under the old
								// parameter values.
								planner.flush();
								Machcode.SetParameter sp = ((Machcode.SetParameter) m);
								m_State.setParam(sp.m_Parameter, sp.m_Value);
								break;
							case MOVE_LINEAR:
							case MOVE_ARC_CCW:
							case MOVE_ARC_CW:
								double v = m.getVelocity();
								// A block without its own velocity uses the default from the
								// machine state.
								if (v == 0)
									v = m_State.getParamDouble(15149);
								planner.queueSegment(v, m);
								break;
							default:
								// Every other block type acts as a sync point, draining the
								// planner.
								planner.flush();
							}
						} catch (Exception e) {
							// An error in one block is logged and the simulation continues with
							// the next block.
							e.printStackTrace();
						}
						m = m.m_Next;
                }
                planner.flush();
					if (m_Stock != null && m_OpenGLWindow != null)
						m_OpenGLWindow.updateHeightMap(
								GLShape.createHeightMap(m_Stock.getSizeX(), m_Stock.getSizeY(), 1, 1, m_Stock.getHeightMap()), null);
					if (m_SimuListener!=null && m_Stock!=null)
						m_SimuListener.updateHeightMap(
							GLShape.createHeightMap(m_Stock.getSizeX(), m_Stock.getSizeY(), 1, 1, m_Stock.getHeightMap()), null);
                }
            } catch (Parser.ParseException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Callers set START and STOP; the worker answers with STARTED and STOPPED.
     */
    enum Command {
        START, STOP, STARTED, STOPPED,
    };

    /**
     * Parse numeric value, either double or integer, from the G-code.
     * @param s String containing G-code value
     * @return value of the number as double
     */
    private static double parseNum(String s) {
        return Double.parseDouble(s);
    }

    /** Listener interface to transfer information to GUI, when used as simulator.
     *
     */
    public interface SimuListener{
        /** Send updated height map to the GUI.
         *
         * @param map heightmap as GLShape
         * @param filePos  file position as filepos (line number on the G-code file)
         */
        void updateHeightMap(GLShape map, FilePos filePos);
    };

    /**
     * Simulator preprocessor, cuts off simulation related G-code lines and sets the stock and tool geometry here.
     * @param line line of G-code to process
     * @return the line unchanged, or an empty string for a simulator line.
     */
    @Override
    public String preprocess(String line) {
        try {
            // Only "%!SIMU STOCK reso sizeX sizeY sizeZ [originX [originY [originZ]]]" and "%!SIMU
            // TOOL no shankDia cutDia cornerRadius faceAngle sideAngle" are handled; other lines
            // pass through.
            if (!line.startsWith("%!SIMU "))
                return line;
            // Split on single spaces, so doubled spaces give empty tokens that fail to parse and
            // end up at the catch.
            String tok[] = line.split(" ");
            String cmd = tok[1]; // skip the first %!SIMU
            int n = 2;
            int nn = tok.length;
            if ("STOCK".equals(cmd)) {
                m_Reso = parseNum(tok[n++]);
                m_SizeX = parseNum(tok[n++]);
                m_SizeY = parseNum(tok[n++]);
                m_SizeZ = parseNum(tok[n++]);
                m_OriginX = 0;
                m_OriginY = 0;
                // With no origin given, the top of the stock is at the size in Z.
                m_OriginZ = 0;
                if (n < nn) {
                    m_OriginX = parseNum(tok[n++]);
                    if (n < nn) {
                        m_OriginY = parseNum(tok[n++]);
                        if (n < nn) {
                            m_OriginZ = parseNum(tok[n++]);
                        }
                    }
                }
                System.out.printf("STOCK size %f %f %f origin %f %f %f \n", m_SizeX, m_SizeY, m_SizeZ, m_OriginX,
                        m_OriginY, m_OriginZ);
                // Always uses OpenCL device 0 and replaces any earlier stock.
                m_Stock = new VirtualStock(0);
                m_Stock.createSquereStock(m_Reso, m_OriginX, m_OriginY, m_OriginZ, m_SizeX, m_SizeY, m_SizeZ);
            }
            if ("TOOL".equals(cmd)) {
                int toolNo = (int) parseNum(tok[n++]);
                m_ShankDia = parseNum(tok[n++]);
                m_CutDia = parseNum(tok[n++]);
                m_CornerRadius = parseNum(tok[n++]);
                m_FaceAngle = parseNum(tok[n++]);
                m_SideAngle = parseNum(tok[n++]);

                // As in configureTool, the values are stored in mm as given; only the angles are
                // converted to radians.
                m_Tools[toolNo] = new VirtualTool(m_ShankDia, m_CutDia, m_CornerRadius, Math.toRadians(m_FaceAngle), Math
                        .toRadians(m_SideAngle));
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Missing tokens or bad numbers return the line unchanged; values parsed before the error
        // stay set.
        return line;
    }

    /**
     * Start a new simulation.
     *
     * @param state Machine state to simulate with
     * @param accessor File accessor to be used to read G-code files
     * @param fileName File name of the G-code
     */
	public void simulate(MachState state, FileReader.FileAccessor accessor, String fileName) {
		simulate(state, accessor, fileName, -1);
	}

	/**
	 * Start a new simulation.
	 *
	 * @param state Machine state to simulate with
	 * @param accessor File accessor to be used to read G-code files
	 * @param fileName File name of the G-code
	 * @param stopAt line number to stop the process
	 */
    public void simulate(MachState state, FileReader.FileAccessor accessor, String fileName, int stopAt) {
        // Stop-then-start handshake: wait() releases sema4 so the worker can answer STOPPED, and
        // only then are the new inputs set.
        synchronized (sema4) {
            // abort the running simulation here if any
            m_Cmd =Command.STOP;
            m_StopAtLine =stopAt;
            // wait until simulator thread has had a chance to abort the current simulation
             while(m_Cmd!=Command.STOPPED) {
                 try {
                     sema4.wait(100);
                 } catch (InterruptedException e) {
                     e.printStackTrace();
                 }
             }
            // set parameters for the new simulation
            m_State=state;
            m_Accessor=accessor;
            m_FileName=fileName;
             // wake up the simulator thread
             m_Cmd=Command.START;
             // Wakes the worker at once instead of after its 100 ms timeout.
             sema4.notifyAll();
        }
    }

    /**
     * Restart the simulation with the actual machine state and the main program file of the editor.
     */
    public void resimulate() {
        synchronized (sema4) {
            m_Cmd = Command.STOP;
            while(m_Cmd != Command.STOPPED) {
                try {
                    sema4.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The simulation gets its own MachState instance built from the actual machine state.
            m_State = new MachState("SIMULATION", obladex.Main.m_Main.m_ActualMachState);
            m_Accessor = obladex.Main.m_Main.m_GCodeEditor.getFileAccessorForMainFile();
            m_FileName = obladex.Main.m_Main.m_GCodeEditor.getFile().getName();
            m_StopAtLine = -1; // the whole program
            // wake up the simulator thread
            m_Cmd = Command.START;
            sema4.notifyAll();
        }
        // shown again, in case it was closed
        if (m_OpenGLWindow != null)
            m_OpenGLWindow.run();

    }

}
