/*
 * Shows a swipeable two-page introduction built from inflated layouts. The user leaves it only by
 * pressing the button on the last page, which marks the licence as shown on the application object
 * and opens sign-in. Each page change swaps focused and unfocused indicator images on the dot
 * views.
 */
package com.briroren.arteryPhone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.briroren.arteryPhone.signIn.ArterySignInMainActivity;
import com.briroren.phone.R;

import java.util.ArrayList;

public class EulaActivity extends FragmentActivityBase {
	private ViewPager mViewPager;

	private ImageView mPageZero = null;
	private ImageView mPageOne = null;
	private ImageView mPageTwo = null;
	private Button mInputBtn = null;

	private ArteyApp mApp = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set, or the framework throws, so
		// it comes ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_viewpager_layout);
		mViewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mPageZero = (ImageView) findViewById(R.id.page0);
		mPageTwo = (ImageView) findViewById(R.id.page2);
		LayoutInflater mLi = LayoutInflater.from(this);
		View view1 = mLi.inflate(R.layout.whats_news_gallery_one, null);
		View view5 = mLi.inflate(R.layout.whats_news_gallery_five, null);
		// The accept button belongs to the second inflated page, so it is looked up in that view
		// and not in the activity layout.
		mInputBtn = (Button) view5.findViewById(R.id.user_input_btn);
		mInputBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is set on the shared application object, so other screens can read it
				// through getEulaShowed.
				mApp = (ArteyApp) getApplication();
				mApp.setEulaShowed(true);
				Intent intent = new Intent(EulaActivity.this,
						ArterySignInMainActivity.class);
				// A negative request code means no result comes back. finish() right after removes
				// this screen, so pressing back from sign-in does not return here.
				startActivityForResult(intent, -1);
				finish();
			}

		});
		// Views and titles are parallel lists: index 0 is the first gallery page and index 1 is
		// the page holding the accept button.
		ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view5);
		ArrayList<String> titles = new ArrayList<String>();
		titles.add("tab1");
		titles.add("tab5");
		SplashPagerAdapter mPagerAdapter = new SplashPagerAdapter(views, titles);
		mViewPager.setAdapter(mPagerAdapter);
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int page) {
			// Page 0 focuses the first dot and unfocuses the last one; page 1 does the reverse.
			switch (page) {
			case 0:
				mPageZero.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_focused));
				mPageTwo.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				break;
			case 1:
				mPageZero.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				mPageTwo.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_focused));
				break;
			case 2:
				mPageOne.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				mPageTwo.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_focused));
				break;
			case 3:
			default:
				break;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}
}
