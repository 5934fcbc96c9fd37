/*
 * Static helpers that return configured AlertDialog.Builder objects rather than dialogs, so
 * callers can still adjust them before create().show().
 */
package com.briroren.arteryPhone.generic.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.briroren.phone.R;

/**
 * 常用对话框的构造器，调用方 create().show()。
 */
public class DialogFactory {

	/**
	 * 升级下载对话框：确定执行 listener，取消关闭对话框。
	 */
	public static AlertDialog.Builder createApkDownloadDialog(Context context,
			String title, String msg, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.apk_update_alert_button_ok, listener)
				.setNegativeButton(R.string.apk_update_alert_button_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
	}

	/**
	 * 只有一个“确定”按钮的提示对话框。
	 */
	public static AlertDialog.Builder createNoListenerDialog(Context context,
			String title, String msg) {
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.generic_alert_dialog_ok, null);
	}
}
