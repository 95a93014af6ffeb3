package de.evlator.landapotheke.ui.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SoftInputUtil {

	private SoftInputUtil() {

	}

	/**
	 * Focuses the view and shows the soft keyboard for it. The request is posted, so a view that is
	 * not attached yet gets the keyboard once it is. A null view is ignored.
	 */
	public static void showSoftKeyboard(final View view) {

		if (view == null) {

			return;
		}

		view.requestFocus();
		view.post(new Runnable() {

			@Override
			public void run() {

				getInputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	/**
	 * Hides the soft keyboard of the window the view is attached to.
	 */
	public static void hideSoftKeyboard(final View view) {

		getInputMethodManager(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Hides the soft keyboard for each EditText in the view hierarchy, the view itself included.
	 */
	public static void hideSoftKeyboardRecursive(final View view) {

		for (final EditText editText : ViewUtil.findViewsByClass(view, EditText.class)) {

			hideSoftKeyboard(editText);
		}
	}

	private static InputMethodManager getInputMethodManager(final View view) {

		return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
