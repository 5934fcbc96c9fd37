/*
 * Spinner-style, indeterminate ProgressDialog; callers set the message and cancelability and show
 * it themselves.
 */
package com.briroren.arteryPhone.generic.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 处理中的转圈等待对话框。
 */
public class ArteryProgressbarDialog extends ProgressDialog {

	public ArteryProgressbarDialog(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setIndeterminate(true);
	}
}
