/*
 * A side menu that lives behind the activity content. attachToActivity inserts it under the first
 * content view. openMenu shows the left or right item column and shrinks and shifts that content
 * aside to reveal it, and closeMenu undoes the transform and hides the menu. Nothing animates and
 * no gestures are tracked; the listener is told after each open or close.
 */
package com.briroren.arteryPhone.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briroren.phone.R;

/**
 * 侧边菜单：放在界面内容之后，打开时内容缩小并右移，露出菜单；关闭时内容复原、菜单隐藏。
 */
public class ResideMenu extends FrameLayout {

	public static final int DIRECTION_LEFT = 0;
	public static final int DIRECTION_RIGHT = 1;

	public interface OnMenuListener {
		void openMenu();

		void closeMenu();
	}

	private ImageView mBackground;
	private LinearLayout mInfoLayout;
	private LinearLayout mLeftMenu;
	private LinearLayout mRightMenu;
	private View mViewActivity;
	private OnMenuListener mMenuListener;
	/**
	 * Content is drawn at half size while the menu is open unless setScaleValue changes it.
	 */
	private float mScaleValue = 0.5f;
	/**
	 * -1 matches neither direction, so both sides can open until setDirectionDisable is called.
	 */
	private int mDisabledDirection = -1;

	public ResideMenu(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.residemenu, this, true);
		mBackground = (ImageView) findViewById(R.id.iv_background);
		mInfoLayout = (LinearLayout) findViewById(R.id.layout_info);
		mLeftMenu = (LinearLayout) findViewById(R.id.layout_left_menu);
		mRightMenu = (LinearLayout) findViewById(R.id.layout_right_menu);
		// Hidden until openMenu, so it neither draws nor takes touches behind the content.
		setVisibility(View.GONE);
	}

	/** 把菜单放到界面内容的后面 */
	public void attachToActivity(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Must run after setContentView, since this child is what openMenu and closeMenu
		// transform; before it is set, both throw NullPointerException.
		mViewActivity = content.getChildAt(0);
		// Index 0 puts the menu under the content in drawing order.
		content.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBackground(int imageResource) {
		mBackground.setImageResource(imageResource);
	}

	public void setMenuListener(OnMenuListener menuListener) {
		mMenuListener = menuListener;
	}

	public void setScaleValue(float scaleValue) {
		mScaleValue = scaleValue;
	}

	/** 被禁用一侧的菜单不会打开 */
	public void setDirectionDisable(int direction) {
		mDisabledDirection = direction;
	}

	public void addMenuItem(ResideMenuItem menuItem, int direction) {
		(direction == DIRECTION_LEFT ? mLeftMenu : mRightMenu).addView(menuItem);
	}

	public void addMenuInfo(ResideMenuInfo menuInfo) {
		mInfoLayout.addView(menuInfo);
	}

	/** 本菜单不响应滑动手势，没有需要忽略手势的视图 */
	public void clearIgnoredViewList() {
	}

	public void openMenu(int direction) {
		if (direction == mDisabledDirection) {
			return;
		}
		mLeftMenu.setVisibility(direction == DIRECTION_LEFT ? View.VISIBLE : View.GONE);
		mRightMenu.setVisibility(direction == DIRECTION_RIGHT ? View.VISIBLE : View.GONE);
		setVisibility(View.VISIBLE);
		int width = mViewActivity.getWidth();
		mViewActivity.setScaleX(mScaleValue);
		mViewActivity.setScaleY(mScaleValue);
		// The content moves 60 % of its width: on a 1080 px view, 648 px right for the left menu
		// or left for the right one.
		mViewActivity.setTranslationX(direction == DIRECTION_LEFT ? width * 0.6f : -width * 0.6f);
		if (mMenuListener != null) {
			mMenuListener.openMenu();
		}
	}

	public void closeMenu() {
		mViewActivity.setScaleX(1f);
		mViewActivity.setScaleY(1f);
		mViewActivity.setTranslationX(0f);
		setVisibility(View.GONE);
		if (mMenuListener != null) {
			mMenuListener.closeMenu();
		}
	}
}
