/*
 * Extends ViewPager with a switch that makes both touch handlers ignore gestures. It also keeps a
 * map from page position to the adapter's page object and can apply an optional Stack effect while
 * scrolling. findViewFromObject turns a registered object back into the child view the adapter
 * claims. onPageScrolled uses it to reach the page on the right.
 */
package com.briroren.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * 带翻页效果的 ViewPager：可关闭手势翻页，并按位置记住每页的对象。
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Stack
	}

	private TransitionEffect mEffect = null;
	private boolean mEnabled = true;
	/**
	 * Only positions registered through setObjectForPosition can be found; for any other position,
	 * findViewFromObject returns null and no effect is applied.
	 */
	private Map<Integer, Object> mObjs = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		mEffect = effect;
	}

	/**
	 * false 时忽略滑动手势，只能由代码翻页。
	 */
	public void setPagingEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mEnabled && super.onTouchEvent(ev);
	}

	public void setObjectForPosition(Object obj, int position) {
		mObjs.put(position, obj);
	}

	public View findViewFromObject(int position) {
		Object obj = mObjs.get(position);
		PagerAdapter adapter = getAdapter();
		for (int i = 0; obj != null && i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (adapter.isViewFromObject(child, obj)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Stack：翻页时下一页停在原处并渐显，当前页从其上滑开。
	 */
	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		View right = findViewFromObject(position + 1);
		if (mEffect == TransitionEffect.Stack && right != null) {
			// The right page is shifted back by the distance it has scrolled in, so it stays still
			// while the current page slides off it. With width 1080, margin 0, offsetPixels 540
			// and offset 0.5, the shift is -540 and the alpha 0.5. At offset 0 both are reset.
			right.setTranslationX(offset == 0 ? 0 : offsetPixels - getWidth() - getPageMargin());
			right.setAlpha(offset == 0 ? 1 : offset);
		}
		super.onPageScrolled(position, offset, offsetPixels);
	}
}
