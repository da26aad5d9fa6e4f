package com.quadatec.embed.sdk;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Focuses the text field and shows the soft keyboard for it.
 */
class ShowKeyboardRunnable implements Runnable {
	private final EditText item;

	ShowKeyboardRunnable(EditText item) {
		this.item = item;
	}

	@Override
	public void run() {
		item.requestFocus();
		InputMethodManager imm = (InputMethodManager) item.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(item, InputMethodManager.SHOW_IMPLICIT);
	}
}
