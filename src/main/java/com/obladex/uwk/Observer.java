package com.obladex.uwk;

/** Follows an Observable: called on each change of its value. */
public interface Observer {
	void changed(Observable o);
}
