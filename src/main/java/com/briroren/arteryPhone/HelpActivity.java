/*
 * Shows the help text: after the base class setup it only inflates activity_help.
 */
package com.briroren.arteryPhone;

import android.os.Bundle;

import com.briroren.phone.R;

/**
 * 使用说明：显示本应用的使用帮助文字
 */
public class HelpActivity extends FragmentActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
