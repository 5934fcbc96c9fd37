/*
 * AlertDialog.Builder subclass whose two helpers add OK and Cancel buttons from string resources.
 * They return the subclass type, so they chain with each other; calling an inherited setter first
 * returns the base builder type and ends that chain.
 */
package com.briroren.arteryPhone.generic.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

import com.briroren.phone.R;

/**
 * 带“确定”“取消”按钮的对话框构造器。
 */
public class ArteryAlertDialogBuilder extends AlertDialog.Builder {

	public ArteryAlertDialogBuilder(Context context, int theme) {
		super(context, theme);
	}

	public ArteryAlertDialogBuilder setOKButton(OnClickListener listener) {
		setPositiveButton(R.string.generic_alert_dialog_ok, listener);
		return this;
	}

	public ArteryAlertDialogBuilder addCancelButton(OnClickListener listener) {
		setNegativeButton(R.string.generic_alert_dialog_cancel, listener);
		return this;
	}
}
