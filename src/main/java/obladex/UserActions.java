package obladex;

import java.util.LinkedHashMap;
import java.util.Map;

/** The program's commands by name, for the shortcuts and the window's buttons. */
public class UserActions {
	/** A command; a key press runs it, releases and long presses do nothing. */
	public static class Action {
		private final Runnable m_OnPressed;

		Action(Runnable onPressed) {
			m_OnPressed = onPressed;
		}

		public void callOnPressed(Object source) {
			m_OnPressed.run();
		}

		public void callOnReleased(Object source) {
		}

		public void callOnPressedLong(Object source) {
		}
	}

	private final Map<String, Action> m_Actions = new LinkedHashMap<>();

	UserActions(Main main) {
		m_Actions.put("Work Offsets", new Action(() -> Main.m_MainWindow.selectMainView("work-offsets-view")));
		m_Actions.put("G-Code", new Action(() -> Main.m_MainWindow.selectMainView("g-code-view")));
		m_Actions.put("Shortcuts", new Action(() -> Main.m_MainWindow.selectMainView("shortcuts-view")));
		m_Actions.put("Stop Cycle", new Action(() -> main.m_MachController.stopCycle()));
		m_Actions.put("Simulate", new Action(() -> main.simulate()));
		m_Actions.put("Run", new Action(() -> main.runMainProgram()));
	}

	public String[] getActionNames() {
		return m_Actions.keySet().toArray(new String[0]);
	}

	public Action getActionByName(String name) {
		return m_Actions.get(name);
	}
}
