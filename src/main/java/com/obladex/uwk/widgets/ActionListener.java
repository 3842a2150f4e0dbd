package com.obladex.uwk.widgets;

/** Called when a button is pressed. */
public interface ActionListener {
	void onAction();
}
