/*
 * Shows the settings screen: after the base class setup it only inflates activity_setup.
 */
package com.briroren.arteryPhone;

import android.os.Bundle;

import com.briroren.phone.R;

/**
 * 设置页面
 */
public class SetupActivity extends FragmentActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
	}
}
