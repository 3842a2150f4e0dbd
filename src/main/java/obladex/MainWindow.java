package obladex;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import com.jogamp.opengl.GL2;

import ellelio.FpsTimer;
import ellelio.OpenGlPanel;
import ellelio.ViewControlTool;
import obladex.gcode.Interpreter;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;

/** The machine-control window: a button per action, the views, the connection state and messages; runs scripts. */
public class MainWindow {
	final JFrame m_Frame = new JFrame("Machine Control");
	private final Main m_Main;
	private final CardLayout m_Cards = new CardLayout();
	private final JPanel m_Views = new JPanel(m_Cards);
	final JLabel m_Connection = new JLabel(), m_Message = new JLabel();
	/** Keys pressed in this window and the names their presses were dispatched under. */
	private final Map<Integer, String> m_Down = new HashMap<>();

	MainWindow(Main main) {
		m_Main = main;
		JToolBar bar = new JToolBar();
		for (String name : main.m_Actions.getActionNames()) {
			JButton b = new JButton(name);
			b.setFocusable(false);
			b.addActionListener(e -> main.m_Actions.getActionByName(name).callOnPressed(b));
			bar.add(b);
		}
		m_Views.add(WorkOffsetPanel.newWorkOffsetPanel(main, main.m_ActualMachState).getComponent(), "work-offsets-view");
		ViewControlTool view = new ViewControlTool(null);
		OpenGlPanel gl = new OpenGlPanel(main.m_ToolpathDisplayPanel, c -> {
			view.setupViewMatrixes(c);
			GL2 g = c.getGL2();
			g.glRotatef(-40, 1, 0, 0); // tilted, looking at the probing scenes
			g.glTranslatef(-70, -50, -20);
		});
		gl.addMouseListener(view);
		gl.addMouseMotionListener(view);
		gl.addMouseWheelListener(view);
		gl.setBackground(Color.black);
		FpsTimer.repaintAtFps(gl, 30);
		m_Views.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, main.m_GCodeEditor, gl), "g-code-view");
		m_Views.add(main.m_ShortcutManager.getLayout(main).getComponent(), "shortcuts-view");
		JPanel status = new JPanel(new BorderLayout());
		status.add(m_Connection, BorderLayout.WEST);
		status.add(m_Message, BorderLayout.EAST);
		m_Message.setForeground(Color.red);
		new Timer(500, e -> m_Connection.setText("Connection: " + main.m_MachController.getConnectionState().toString().toLowerCase().replace('_', ' '))).start();
		m_Frame.add(bar, BorderLayout.NORTH);
		m_Frame.add(m_Views);
		m_Frame.add(status, BorderLayout.SOUTH);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this::dispatchKey);
		m_Frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				main.saveState();
			}
		});
		m_Frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		m_Frame.setSize(1200, 800);
		m_Frame.setVisible(true);
	}

	/** Key presses (and the releases of keys pressed in this window) go to the shortcuts; typing in text goes on, F-keys aside. */
	private boolean dispatchKey(KeyEvent e) {
		int c = e.getKeyCode();
		if (c == KeyEvent.VK_SHIFT || c == KeyEvent.VK_CONTROL || c == KeyEvent.VK_ALT || c == KeyEvent.VK_META
				|| e.getComponent() instanceof JTextComponent && (c < KeyEvent.VK_F1 || c > KeyEvent.VK_F12))
			return false;
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			String name = (e.getModifiersEx() == 0 ? "" : KeyEvent.getModifiersExText(e.getModifiersEx()) + "+") + KeyEvent.getKeyText(c);
			if (SwingUtilities.getWindowAncestor(e.getComponent()) == m_Frame && m_Down.putIfAbsent(c, name) != null)
				return true; // auto-repeat
			return m_Main.m_ShortcutManager.dispatchShortcutEvent(e.getSource(), ShortcutManager.Press.PRESSED, name);
		}
		String name = e.getID() == KeyEvent.KEY_RELEASED ? m_Down.remove(c) : null;
		return name != null && m_Main.m_ShortcutManager.dispatchShortcutEvent(e.getSource(), ShortcutManager.Press.RELEASED, name);
	}

	/** "work-offsets-view", "g-code-view" or "shortcuts-view". */
	public void selectMainView(String name) {
		SwingUtilities.invokeLater(() -> m_Cards.show(m_Views, name));
	}

	public void setButtonErrorAndBeep(String message) {
		m_Message.setText(message);
		Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * Runs the script on the machine, from where it stands, showing its moves in the g-code view;
	 * then calls back once on the Swing thread: null when it ran to its end, else what failed or stopped it.
	 */
	public void execute(String script, Consumer<Exception> callback) {
		MachController mc = m_Main.m_MachController;
		new Thread(() -> {
			Exception failure = null;
			try {
				mc.syncMachStateWithMotorPositions();
				Machcode code = new Parser(new Interpreter()).parseFile(mc.getMachState(), f -> script.getBytes(), "script", -1, null);
				SwingUtilities.invokeLater(() -> m_Main.m_ToolpathDisplayPanel.updateToolPath(code));
				mc.run(code);
			} catch (Exception e) {
				failure = e;
			}
			Exception result = failure;
			SwingUtilities.invokeLater(() -> callback.accept(result));
		}, "script").start();
	}
}
