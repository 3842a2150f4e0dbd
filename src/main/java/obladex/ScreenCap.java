package obladex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.obladex.uwk.Variable;

/** Records the variables the UI pushes and the values each of them can take (e.g. a mode and its modes). */
public class ScreenCap {
	private final ArrayDeque<Variable> m_Stack = new ArrayDeque<>();
	final Map<Variable, List<Integer>> m_Values = new HashMap<>();

	public void push(Variable v) {
		m_Stack.push(v);
		m_Values.computeIfAbsent(v, k -> new ArrayList<>());
	}

	public void addValue(int value) {
		m_Values.get(m_Stack.peek()).add(value);
	}

	public void pop() {
		m_Stack.pop();
	}
}
