package com.obladex.uwk;

/** Something whose changes observers follow. */
public interface Observable {
	/** Adds an observer and calls it once at once, so it starts in step with the value. */
	void addObserver(Observer o);

	void removeObserver(Observer o);
}
