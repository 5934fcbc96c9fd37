/*
 * Feeds a ViewPager from ready-made views. Each position adds the view at that index to the
 * container and returns the view itself as the page key, checked by identity in isViewFromObject,
 * and destroy removes it again. The titles list must be at least as long as the views list.
 */
package com.briroren.arteryPhone;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 引导页的分页适配器：每页一个视图，标题与视图按下标对应。
 */
public class SplashPagerAdapter extends PagerAdapter {
	private ArrayList<View> mViews;
	private ArrayList<String> mTitles;

	public SplashPagerAdapter(ArrayList<View> views, ArrayList<String> titles) {
		mViews = views;
		mTitles = titles;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(mViews.get(position));
		return mViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mViews.get(position));
	}
}
