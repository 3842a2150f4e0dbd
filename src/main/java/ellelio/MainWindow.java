/*
 * Builds the main Swing window: a g-code editor, a sketch view, a toolpath view and a machine
 * simulation view, laid out in nested split panes. Edits and caret moves in the editor queue
 * recompile on the Swing event thread. recompile parses the editor text from a fresh copy of the
 * initial machine state, resets the CAM generator, runs the simulator and hands the parsed code to
 * the toolpath view. The initial state holds the parameters and the tool table and is only copied
 * from; the recompile and simulation states are overwritten from it on each run.
 */
package ellelio;

import obladex.gcode.FileReader;
import obladex.gcode.Interpreter;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.joml.Vector3d;
import org.joml.Vector3f;

import allalio.MachSimulator;

public class MainWindow {
	JFrame m_Window;
	Interpreter m_Interpreter;
	Parser m_Parser;
	GcodeEditor m_Editor;
	GlShape m_PickedShape;
	MachSimulator m_Simulator;
	CamGen m_CamGen;
	/**
	 * Line of the editor caret, passed to the parser and the simulator on each recompile; it
	 * starts at -2 before any selection has been seen.
	 */
	int m_CurrentLine=-2;
	MachState m_InitialState;
	MachState m_SimuState;
	MachState m_RecompileState;
	/**
	 * Set when a recompile is queued and cleared as soon as it starts, so events that arrive while
	 * one is still queued add no second one, while events during a running one queue another.
	 */
	volatile boolean m_CompilePending;

	/**
	 * Returns the parsed code, or null when parsing or simulation throws; a parse error marks its
	 * line in the editor, and success clears the mark with -1. Restoring from m_InitialState first
	 * means each run starts from the same parameters and tool table, not from where the previous
	 * run ended.
	 */
	public Machcode recompile() {
		m_CompilePending=false;
		m_RecompileState.restoreStateFrom(m_InitialState);
		// The editor content is served as the g-code file
		FileReader.FileAccessor fileAcc=new FileReader.FileAccessor() {
			@Override
			public byte[] readFile(String fileName) throws IOException {
				// The requested name is ignored, so every file the parser or simulator asks for
				// resolves to the current editor text.
				return m_Editor.getText().getBytes();
			}				
		};
		try {
			Machcode machCode=m_Parser.parseFile(m_RecompileState, fileAcc, "test-g-code", m_CurrentLine, null);
			m_Editor.setErrorLine(-1);
			// The CAM generator is reset with the state the parser just left, and only after a
			// parse that did not throw.
			m_CamGen.reset(m_RecompileState);
			if (m_Simulator!=null) {
				m_SimuState.restoreStateFrom(m_InitialState);
			}
			// The simulator works on its own state copy, so simulating leaves the recompile state
			// untouched.
			m_Simulator.simulate(m_SimuState, fileAcc, "test-g-code", m_CurrentLine);
			return machCode;
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof Parser.ParseException)
				m_Editor.setErrorLine(((Parser.ParseException) e).m_FilePos.m_Line);
		}
		return null;
	}

	public JPanel createSketchView() {
		return null;
	}

	/**
	 * The camera starts looking from (-1,-1,1) at the origin with Z up. The ViewControlTool gets
	 * every mouse, motion and wheel event to steer it, and the panel calls its setupViewMatrixes
	 * to set the view. The panel is repainted 30 times a second and carries a toolbar with one
	 * Command button across the top.
	 */
	public JPanel createToolpathPanel(ToolpathView toolPathView) {
		ViewControlTool viewControlTool=new ViewControlTool(null);
		viewControlTool.m_LookAt=new Vector3d(0,0,0);
		viewControlTool.m_LookFrom=new Vector3d(-1,-1, 1);
		viewControlTool.m_Up=new Vector3d(0,0,1);
		OpenGlPanel openGlPanel=new OpenGlPanel(toolPathView, viewControlTool::setupViewMatrixes);
		openGlPanel.addMouseListener(viewControlTool);
		openGlPanel.addMouseMotionListener(viewControlTool);
		openGlPanel.addMouseWheelListener(viewControlTool);
		openGlPanel.setBackground(Color.black);
		FpsTimer.repaintAtFps(openGlPanel, 30);
		
		
		openGlPanel.setLayout(new BorderLayout()); 
		JPanel buttonPanel=new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		JToolBar toolBar=new JToolBar();
		toolBar.add(buttonPanel);
		openGlPanel.add(toolBar,BorderLayout.NORTH);
		buttonPanel.add(new JButton("Command"));

		openGlPanel.addDebug(1, 0,0, new Vector3f(0,0,0),new Vector3f(10,10,10));
		return openGlPanel;
	}

	/**
	 * Same camera and mouse wiring as the toolpath panel, plus a zoom of 0.001 and a toolbar
	 * holding one Play button.
	 */
	public JPanel createSimuPanel(SimuView simuView) {
		ViewControlTool viewControlTool=new ViewControlTool(null);
		viewControlTool.m_LookAt=new Vector3d(0,0,0);
		viewControlTool.m_LookFrom=new Vector3d(-1,-1, 1);
		viewControlTool.m_Up=new Vector3d(0,0,1);
		viewControlTool.m_Zoom=0.001f;
		JPanel openGlPanel=new OpenGlPanel(simuView,viewControlTool::setupViewMatrixes);
		openGlPanel.setBackground(Color.GRAY);
		openGlPanel.addMouseListener(viewControlTool);
		openGlPanel.addMouseMotionListener(viewControlTool);
		openGlPanel.addMouseWheelListener(viewControlTool);
		openGlPanel.setBackground(Color.black);
		FpsTimer.repaintAtFps(openGlPanel, 30);
		
		
		openGlPanel.setLayout(new BorderLayout()); 
		JPanel buttonPanel=new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		JToolBar toolBar=new JToolBar();
		toolBar.add(buttonPanel);
		openGlPanel.add(toolBar,BorderLayout.NORTH);
		JButton button=new JButton("Play");
		buttonPanel.add(button);
		return openGlPanel;
	}


	/**
	 * The RouteTool is given m_CamGen, the editor's document and the selection tool, so m_Editor
	 * and m_CamGen must exist before this is called. It is the active tool at start. Clear empties
	 * the sketch selection, and Pocket runs a new Pocketer on the CAM generator and the sketch.
	 */
	JPanel createSketchPanel(SketchView sketchView) {
		ViewControlTool viewControlTool=new ViewControlTool(null);
		SelectionTool selectionTool=new SelectionTool(viewControlTool,sketchView);
		RouteTool routeTool=new RouteTool(m_CamGen,m_Editor.getDocument(),sketchView,selectionTool);
		OpenGlPanel openGlPanel=new OpenGlPanel(sketchView,viewControlTool::setupViewMatrixes);
		openGlPanel.setLayout(new BorderLayout()); 
		CommandPanel commandPanel=new CommandPanel(openGlPanel);
		JToolBar toolBar=new JToolBar();
		toolBar.add(commandPanel);
		openGlPanel.add(toolBar,BorderLayout.NORTH);
		
		JButton clearButton=new JButton("Clear");
		JButton pocketButton=new JButton("Pocket");
		JButton padButton=new JButton("Pad");
		JButton drillButton=new JButton("Drill");

		clearButton.addActionListener(event->sketchView.clearSelection());
		pocketButton.addActionListener(event->new Pocketer().run(m_CamGen,sketchView));

		commandPanel.add(new CommandButton(MainWindow.class.getResourceAsStream("select.gif"),routeTool));
		commandPanel.add(clearButton);
		commandPanel.add(pocketButton);
		commandPanel.add(padButton);
		commandPanel.add(drillButton);
		commandPanel.add(Box.createHorizontalGlue());
		commandPanel.selectTool(routeTool);

		openGlPanel.setBackground(Color.white);
		FpsTimer.repaintAtFps(openGlPanel, 30);
		return openGlPanel;
	}

	/**
	 * Wraps the editor in a panel with a toolbar holding an END button across the top.
	 */
	JPanel createEditorPanel(GcodeEditor editor) {
		JPanel panel=new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(editor);
		
		editor.setBackground(Color.GRAY);
		JPanel buttonPanel=new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		JToolBar toolBar=new JToolBar();
		toolBar.add(buttonPanel);
		panel.add(toolBar,BorderLayout.NORTH);
		buttonPanel.add(new JButton("END"));
		
		return panel;
		
	}

	/**
	 * Gives tool numbers 0 to 39 a diameter one larger than the number, so tool 0 gets 1 and tool
	 * 9 gets 10.
	 */
	private static void setUpTools(MachState machState) {
		double toolSizes[] = { 1, 2, 3, 4, 5, 6 ,7 ,8, 9,
				10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
				20, 21, 22, 23, 24, 25, 26, 27, 28 ,29, 
				30, 31, 32, 33, 34, 35, 36, 37, 38 ,39, 40};
		int toolNo=0;
		for(double size:toolSizes) {
			machState.setParam(MachState.TOOL_DIAMETER, toolNo, size);
			toolNo++;
		}
	
	}

	/**
	 * The initial state gets its parameters and tools before the views and states that copy it are
	 * built. Both editor listeners only queue recompile with invokeLater, so it runs later on the
	 * event thread rather than inside the listener.
	 */
	public MainWindow() {
		m_Window=new JFrame("ElleLio");
		m_Window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		m_Editor=new GcodeEditor(true, new File("test"));
		m_CamGen=new CamGen(m_Editor);
		SketchView sketchView=new SketchView();
		m_Interpreter=new Interpreter();
		m_Parser=new Parser(m_Interpreter);
		m_InitialState=new MachState("", false);
		m_InitialState.initParams();
		setUpTools(m_InitialState);
		m_SimuState=new MachState("",false);
		m_RecompileState=new MachState("",false);
		ToolpathView toolPathView=new ToolpathView(m_InitialState);
		m_Editor.setEditListener((editor)->{
			if (!m_CompilePending) {
				m_CompilePending=true;
				SwingUtilities.invokeLater(()->toolPathView.updateToolPath(recompile()));
			}
		});
		// Only a caret move onto another line triggers a recompile, since the line number is
		// passed to both parse and simulate.
		m_Editor.setSelectionListener((start,end)->{
				int newLine=m_Editor.getLineNo(m_Editor.getSelectionStart());
				if (newLine==m_CurrentLine) return;
				m_CurrentLine=newLine;
				if (!m_CompilePending) {
					m_CompilePending=true;
					SwingUtilities.invokeLater(()->toolPathView.updateToolPath(recompile()));
				}
			
		});
		SimuView simuView=new SimuView();
		m_Simulator=new MachSimulator(simuView);
		JPanel toolpathPanel=createToolpathPanel(toolPathView);
		JPanel simuPanel=createSimuPanel(simuView);
		// The top row splits the toolpath and simulation views, and the bottom row the editor and
		// the sketch. Both rows and the vertical split put their dividers at 300 pixels in a 1000
		// by 800 window.
		JSplitPane p1=new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, 
				toolpathPanel, simuPanel);
		JSplitPane p2=new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, 
				createEditorPanel(m_Editor), createSketchPanel(sketchView));
		JSplitPane p3=new JSplitPane( JSplitPane.VERTICAL_SPLIT, 
				p1, p2);
		m_Window.setSize(1000,800);
		p1.setDividerLocation(300);
		p2.setDividerLocation(300);
		p3.setDividerLocation(300);
		m_Window.add(p3);
		m_Window.setVisible(true);
		// A sample program is added after the window is shown, and the caret is then put at the
		// end of the text.
		m_Editor.addText("%!SIMU STOCK 0.1 100 60 20 -50 -30 0\n");
		m_Editor.addText("T 10 ; Default tool\n");
		m_Editor.addText("G0 X0 Y0 Z10\n");
		m_Editor.addText("G0 X25 \n");
		m_Editor.addText("G3 X0 Y25 I0 J0\n");
		m_Editor.addText("M2\n");
		int len=m_Editor.getTextLengt();
		m_Editor.setSelection(len,len);
	}

}
