package com.ralvirex.premium;

import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * Callbacks that dialogs make on their activity.
 */
public class Events {

	public interface DialogListener {
		void onDialogCancel(DialogFragment dialog);
	}

	public interface CustomDialogButtonClickHandler {
		/**
		 * value is the text the dialog passes with the click, for example the e-mail entered so
		 * far.
		 */
		void onCustomDialogButtonClick(View v, String value);
	}
}
