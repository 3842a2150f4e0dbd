package com.obladex.uwk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A value that observers follow; widgets show it and write edits back to it. */
public abstract class Variable implements Observable {
	private final List<Observer> m_Observers = new CopyOnWriteArrayList<Observer>();

	public abstract Object getValue();

	public abstract void setValue(Object value);

	@Override
	public void addObserver(Observer o) {
		m_Observers.add(o);
		o.changed(this);
	}

	public void addObserver(VariableObserver o) {
		addObserver((Observer) o);
	}

	@Override
	public void removeObserver(Observer o) {
		m_Observers.remove(o);
	}

	protected void notifyObservers() {
		for (Observer o : m_Observers)
			o.changed(this);
	}
}
