/*
 * One side-menu entry, built by inflating residemenu_item into itself and setting its icon and
 * title; ResideMenu.addMenuItem puts it in the left or right column.
 */
package com.briroren.arteryPhone.ResideMenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briroren.phone.R;

/**
 * 侧边菜单中的一项：图标和标题。
 */
public class ResideMenuItem extends LinearLayout {

	public ResideMenuItem(Context context, int icon, String title) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.residemenu_item, this, true);
		((ImageView) findViewById(R.id.iv_icon)).setImageResource(icon);
		((TextView) findViewById(R.id.tv_title)).setText(title);
	}
}
