package com.obladex.uwk;

/** Follows whichever variable getVariable picks for the selector's value, anew at each selector change. */
public abstract class Multiplexer extends Variable {
	private final Variable m_Selector;
	private Variable m_Current;
	private final Observer m_Follower = o -> notifyObservers();

	public Multiplexer(Variable selector) {
		m_Selector = selector;
		selector.addObserver((Observable o) -> select());
	}

	/** The variable to follow while the selector is active. */
	public abstract Variable getVariable(Variable active);

	private synchronized void select() {
		Variable v = getVariable(m_Selector);
		if (v == m_Current)
			return;
		if (m_Current != null)
			m_Current.removeObserver(m_Follower);
		m_Current = v;
		v.addObserver(m_Follower);
	}

	@Override
	public Object getValue() {
		return m_Current.getValue();
	}

	@Override
	public void setValue(Object value) {
		m_Current.setValue(value);
	}
}
