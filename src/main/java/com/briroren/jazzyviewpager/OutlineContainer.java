/*
 * A plain FrameLayout subclass that adds only the context constructor.
 */
package com.briroren.jazzyviewpager;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 包住 JazzyViewPager 一页的容器，页面视图是它的第一个子视图。
 */
public class OutlineContainer extends FrameLayout {

	public OutlineContainer(Context context) {
		super(context);
	}
}
