/*
 * The user block at the top of the side menu. It inflates residemenu_info into itself, fills the
 * icon and name once, and keeps the mDengJi view so later setDengJi calls can replace that line.
 */
package com.briroren.arteryPhone.ResideMenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briroren.phone.R;

/**
 * 侧边菜单顶部的用户信息：头像、名称和等级（账号）文字。
 */
public class ResideMenuInfo extends LinearLayout {

	private TextView mDengJi;

	public ResideMenuInfo(Context context, int icon, String userName, String dengJi) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.residemenu_info, this, true);
		((ImageView) findViewById(R.id.image_icon)).setImageResource(icon);
		((TextView) findViewById(R.id.tv_username)).setText(userName);
		mDengJi = (TextView) findViewById(R.id.tv_dengji);
		setDengJi(dengJi);
	}

	public void setDengJi(String dengJi) {
		mDengJi.setText(dengJi);
	}
}
