package com.obladex.uwk;

import java.util.Objects;

/** A Variable holding its own value; observers hear of each change. */
public class SimpleVariable extends Variable {
	private volatile Object m_Value;

	public SimpleVariable(Object value) {
		m_Value = value;
	}

	@Override
	public Object getValue() {
		return m_Value;
	}

	@Override
	public void setValue(Object value) {
		if (Objects.equals(m_Value, value))
			return;
		m_Value = value;
		notifyObservers();
	}
}
