package com.obladex.uwk;

/** An Observer of a Variable. */
public interface VariableObserver extends Observer {
	void valueChanged(Variable v);

	@Override
	default void changed(Observable o) {
		valueChanged((Variable) o);
	}
}
