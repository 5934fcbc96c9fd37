/*
 * Shows the home banner: it inflates fragment_news and gives its ViewPager a StandbyPagerAdapter,
 * an inner class of StandbyActivity, so the adapter is built from the hosting activity.
 */
package com.briroren.arteryPhone.alarmClock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briroren.arteryPhone.StandbyActivity;
import com.briroren.phone.R;

/**
 * 首页的横幅：显示 StandbyActivity 的横幅图片页
 */
public class NewsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news, container, false);
		// Works only when hosted by StandbyActivity; any other host throws ClassCastException
		// here.
		StandbyActivity activity = (StandbyActivity) getActivity();
		((ViewPager) view.findViewById(R.id.viewpager_layout)).setAdapter(activity.new StandbyPagerAdapter());
		return view;
	}
}
