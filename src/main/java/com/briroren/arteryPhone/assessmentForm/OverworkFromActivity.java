/*
 * Runs a three-section questionnaire in a JazzyViewPager with swiping disabled, one question per
 * page, each page also showing its section title. Before building the screen, it reads a
 * shared-preferences flag; when the flag is unset, it opens UserAssessmentInfoEditActivity and
 * finishes this activity. Next presses map the checked radio label to a code from 1 to 5 and
 * append it to mAnswerList, and previous presses drop the last code. Once the position reaches the
 * question count, the paging buttons give way to a submit button that sends the list to
 * AssessmentFromResultActivity.
 */
package com.briroren.arteryPhone.assessmentForm;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.briroren.arteryPhone.FragmentActivityBase;
import com.briroren.jazzyviewpager.JazzyViewPager;
import com.briroren.jazzyviewpager.OutlineContainer;
import com.briroren.phone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverworkFromActivity extends FragmentActivityBase {

	protected static final String TAG = "OverworkFromActivity";
	
	/**
	 * One code per answer label, five in all, numbered in the order of the overwork answer
	 * strings.
	 */
	public static final String ANSWER_A = "1";
	public static final String ANSWER_B = "2";
	public static final String ANSWER_C = "3";
	public static final String ANSWER_D = "4";
	public static final String ANSWER_E = "5";
	
	
	private Context mContext = null;

	/**
	 * Backgrounds reused in a cycle across all three sections.
	 */
	private int[] backGroundIds = {R.drawable.viewpager_background_item_1,R.drawable.viewpager_background_item_2,
								  R.drawable.viewpager_background_item_3,R.drawable.viewpager_background_item_4,
								  R.drawable.viewpager_background_item_5};
	private JazzyViewPager mJazzyView = null;
	private List<ViewPagerItem> mPagerItems = new ArrayList<ViewPagerItem>();
	
	private Button nextButton = null;
	private Button lastButton = null;
	private RadioGroup radioGroup = null;
	private Button submitAnswerButton = null;
	
	private Map<String,String> mAnswerMap = new HashMap<String,String>();
	private ArrayList<String> mAnswerList = new ArrayList<String>();
	
	/**
	 * Name of the preferences file and the boolean key read by intentToInfoEditNotYet; a missing
	 * key counts as false.
	 */
	public static final String EXTAG_SHARED_KEY = "OverworkFromActivityshared_key";
	public static final String EXTAG_SHOWED_INFO_ACTIVITY = "OverworkFromActivityshowed_activity";
	/**
	 * Returns the code for an answer label, or null when no label matches. The map is filled on
	 * the first call and reused afterwards.
	 */
	private String getAnswerSelect(String answerSelect){
		if(mAnswerMap.isEmpty()){
			mAnswerMap.put(getString(R.string.overwork_answer_item1), ANSWER_A);
			mAnswerMap.put(getString(R.string.overwork_answer_item2), ANSWER_B);
			mAnswerMap.put(getString(R.string.overwork_answer_item3), ANSWER_C);
			mAnswerMap.put(getString(R.string.overwork_answer_item4), ANSWER_D);
			mAnswerMap.put(getString(R.string.overwork_answer_item5), ANSWER_E);
		}
			
		return mAnswerMap.get(answerSelect);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// Runs before the layout is set. finish() does not return from onCreate, so the remaining
		// setup still runs even when it redirects.
		intentToInfoEditNotYet();
		
		setContentView(R.layout.artery_overwork_from_layout);

        final ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.family_add_actionbar);
		View customNav = actionBar.getCustomView();
		customNav.findViewById(R.id.family_action_add_button).setVisibility(View.INVISIBLE);
		TextView title = (TextView)customNav.findViewById(R.id.family_add_title);
		title.setText(getString(R.string.overwork_select_title));
		
		// Order matters here: items before the adapter, and the pager before the button listeners
		// that use it.
		getAssessmentFromList();
    	setupJazziness(JazzyViewPager.TransitionEffect.Stack);
    	addViewLayout();
    	
    	setDefaultRadioButton();
	}
	
	/**
	 * Redirects to UserAssessmentInfoEditActivity when the flag is false or absent. When the flag
	 * is true nothing happens and this screen carries on.
	 */
	private void intentToInfoEditNotYet(){
		boolean showed = getSharedPreferences(EXTAG_SHARED_KEY, Context.MODE_PRIVATE)
				.getBoolean(EXTAG_SHOWED_INFO_ACTIVITY, false);
		
		if(!showed){
			Intent intent = new Intent(OverworkFromActivity.this, UserAssessmentInfoEditActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
    public void addViewLayout(){
    	nextButton = (Button)findViewById(R.id.overwork_next_pager_button);
    	lastButton = (Button)findViewById(R.id.overwork_last_pager_button);
    	submitAnswerButton = (Button)findViewById(R.id.overwork_submit_answer_button);
    	radioGroup = (RadioGroup)findViewById(R.id.overwork_answer_select_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(RadioGroup arg0, int arg1) {
        	}
        });
    	nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the increment, pos is the new page index. When pos reaches the total
				// across all three sections, next is disabled and the submit layout replaces the
				// paging buttons.
				int pos = mJazzyView.getCurrentItem();
				if(pos <= mPagerItems.size()){
					mJazzyView.setCurrentItem(++pos);
				}

				nextButton.setEnabled(pos< mPagerItems.size());
				
				submitAnswerButtonNotIfShow(pos >= mPagerItems.size());
				
				//下一个并将选择结果自动记录
				int id = radioGroup.getCheckedRadioButtonId();
				// The checked button's label text, not its id, decides the recorded code through
				// getAnswerSelect.
				RadioButton selectButton = (RadioButton)(findViewById(id));
		        String answer = getAnswerSelect(selectButton.getText().toString());
				mAnswerList.add(answer);
			}
		});
    	lastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the decrement, pos is below the question count, so next is re-enabled and
				// the paging buttons return.
				int pos = mJazzyView.getCurrentItem();
				if(pos >= 0){
					mJazzyView.setCurrentItem(--pos);
				}
				nextButton.setEnabled(pos < mPagerItems.size());
				
				submitAnswerButtonNotIfShow(pos >= mPagerItems.size());
				
				// The guard stops a previous press from removing anything when no answer has been
				// recorded.
				if(mAnswerList.size() > 0){
					mAnswerList.remove(mAnswerList.size() - 1);//上一步就不统计该题的结果了
				}
			}
		});
    	
    	submitAnswerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Sends the codes under answer_intent_key, with intent_from naming this
				// questionnaire for the result screen; finish then closes this screen.
				Intent intent = new Intent();
				intent.setClass(OverworkFromActivity.this, AssessmentFromResultActivity.class);
				intent.putStringArrayListExtra("answer_intent_key", mAnswerList);
				intent.putExtra("intent_from", "OverworkFromActivity");
				startActivity(intent);
				finish();
			}
		});
    }
    
    /**
     * Checks the first answer button; the scroll listener also calls this so each question starts
     * on the first option.
     */
    public void setDefaultRadioButton(){
    	RadioButton defaultButton = (RadioButton)findViewById(R.id.overwork_answer_button1);
    	radioGroup.check(defaultButton.getId());
    }
    
	/**
	 * When show is true, displays the submit layout and hides the paging buttons, and does the
	 * reverse otherwise.
	 */
	private void submitAnswerButtonNotIfShow(boolean show){
		if(show){
			findViewById(R.id.overwork_submit_answer_button_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.overwork_pager_change_button_layout).setVisibility(View.GONE);
		}else{
			findViewById(R.id.overwork_submit_answer_button_layout).setVisibility(View.GONE);
			findViewById(R.id.overwork_pager_change_button_layout).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onResume() { 
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public class QuessionItem{
		public String quession = new String();
		public String title = new String();
		public QuessionItem(String q,String t){
			quession = q;
			title = t;
		}
	}
	
	/**
	 * Builds mPagerItems from three arrays in order, tagging each question with its section title.
	 * The background index is shared across the three loops and continues rather than restarting.
	 * For example, if section one has 4 questions they get backgrounds 1 to 4, and section two
	 * starts at background 5 before wrapping to 1.
	 */
	private void getAssessmentFromList(){	
		mPagerItems.clear();
		String[] quesstionList1 = getResources().getStringArray(R.array.overwork_form_quession_list_item1);
		String title1 = getResources().getString(R.string.overwork_form_quession_title_item1);
		
		int index = 0;
		for(String quession:quesstionList1){
			int backId = backGroundIds[index];
			index++;
			if(index >= backGroundIds.length){
				index = 0;
			}
			ViewPagerItem item = new ViewPagerItem(quession, backId, title1);
			mPagerItems.add(item);
		}
		
		String[] quesstionList2 = getResources().getStringArray(R.array.overwork_form_quession_list_item2);
		String title2 = getResources().getString(R.string.overwork_form_quession_title_item2);
		
		for(String quession:quesstionList2){
			int backId = backGroundIds[index];
			index++;
			if(index >= backGroundIds.length){
				index = 0;
			}
			ViewPagerItem item = new ViewPagerItem(quession, backId, title2);
			mPagerItems.add(item);
		}
		
		String[] quesstionList3 = getResources().getStringArray(R.array.overwork_form_quession_list_item3);
		String title3 = getResources().getString(R.string.overwork_form_quession_title_item3);
		
		for(String quession:quesstionList3){
			int backId = backGroundIds[index];
			index++;
			if(index >= backGroundIds.length){
				index = 0;
			}
			ViewPagerItem item = new ViewPagerItem(quession, backId, title3);
			mPagerItems.add(item);
		}
	}
    /**
     * Attaches the adapter with the given transition, disables swipe paging so only the buttons
     * move pages, and opens on the first question. Its scroll listener resets the radio selection
     * as pages move.
     */
    @SuppressWarnings("static-access")
	private void setupJazziness(JazzyViewPager.TransitionEffect effect) {
        mJazzyView = (JazzyViewPager) findViewById(R.id.overwork_from_quesstion);
        mJazzyView.setTransitionEffect(effect);
        mJazzyView.setAdapter(new ViewPagerAdapter());
        mJazzyView.setPagingEnabled(false);
        mJazzyView.setPageMargin(30);
        mJazzyView.setCurrentItem(0);
       
        mJazzyView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	@Override
        	public void onPageScrollStateChanged(int state) {}
        	@Override
        	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        		//选择下一道题时默认恢复第一个radio button选中
        		setDefaultRadioButton();
        	}
        	@Override
        	public void onPageSelected(int position) {}
        });
    }
	
	/**
	 * Question text, background drawable id and section title for one page.
	 */
	public class ViewPagerItem{
		public String quessionText = new String();
		public int viewId = 0;
		public String quessionTitle = new String();
		
		public ViewPagerItem(String quession,int id,String qTitle){
			quessionText = quession;
			viewId = id;
			quessionTitle = qTitle;
		}
	}
	
	/**
	 * Builds one inflated page per question; the page count follows the size of mPagerItems.
	 */
	private class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mPagerItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// A page may be wrapped in an OutlineContainer, so the page object is compared with
			// the wrapper's first child; otherwise the view itself is compared.
			if (view instanceof OutlineContainer) {
				return ((OutlineContainer) view).getChildAt(0) == obj;
			} else {
				return view == obj;
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Inflates the page and fills in its background, question text and section title. The
			// title view is made visible here, unlike the shared layout's use elsewhere without
			// titles. The page is then registered by position for destroyItem.
			View view = LayoutInflater.from(mContext).inflate(R.layout.viewpager_item_layout, null);
			view.findViewById(R.id.viewpager_layout).setBackgroundResource(mPagerItems.get(position).viewId);
			((TextView)view.findViewById(R.id.quession_title_text)).setText(mPagerItems.get(position).quessionTitle);
			((TextView)view.findViewById(R.id.quession_title_text)).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.quession_text)).setText(mPagerItems.get(position).quessionText);
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mJazzyView.setObjectForPosition(view, position);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			// Removes the view registered for this position through the mapping set in
			// instantiateItem.
			container.removeView(mJazzyView.findViewFromObject(position));
		}
	}
}
