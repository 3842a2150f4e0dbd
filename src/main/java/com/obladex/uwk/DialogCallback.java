package com.obladex.uwk;

/** Told which way a dialog closed. */
public interface DialogCallback {
	/** YES, NO and CANCEL are the first, second and third button; closeDialog reports CANCEL. */
	enum DialogOptions {
		YES, NO, CANCEL
	}

	void onClose(DialogOptions options);
}
