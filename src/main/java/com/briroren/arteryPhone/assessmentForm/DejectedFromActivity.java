/*
 * Runs a questionnaire with one question per page, loaded from a string array and shown in a
 * JazzyViewPager. Swiping is disabled, so only the previous and next buttons move between pages.
 * Each next press maps the checked radio button's label to an answer code and appends it to
 * mAnswerList. Each previous press drops the last code, so the list tracks the questions passed.
 * When the position reaches the question count, the paging buttons are swapped for a submit button
 * that hands the list to AssessmentFromResultActivity and closes this screen.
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

public class DejectedFromActivity extends FragmentActivityBase {

	public static final String TAG = "DejectedFromActivity";
	
	/**
	 * Answer codes recorded per question, one for each of the four answer labels, numbered in
	 * label order.
	 */
	public static final String ANSWER_A = "1";
	public static final String ANSWER_B = "2";
	public static final String ANSWER_C = "3";
	public static final String ANSWER_D = "4";
	
	private Context mContext = null;
	/**
	 * Page backgrounds, reused in a cycle when there are more questions than drawables.
	 */
	@SuppressWarnings("deprecation")
	private int[] backGroundIds = {R.drawable.viewpager_background_item_1,R.drawable.viewpager_background_item_2,
								  R.drawable.viewpager_background_item_3,R.drawable.viewpager_background_item_4,
								  R.drawable.viewpager_background_item_5};
	private JazzyViewPager mJazzyView = null;
	/**
	 * One entry per question, filled by getAssessmentFromList and read by position in the adapter.
	 */
	private List<ViewPagerItem> mPagerItems = new ArrayList<ViewPagerItem>();
	
	private Button nextButton = null;
	private Button lastButton = null;
	private RadioGroup radioGroup = null;
	private Button submitAnswerButton = null;
	
	/**
	 * Maps each answer label to its code and is filled lazily. mAnswerList holds one code per
	 * answered question in page order and is what gets submitted.
	 */
	private Map<String,String> mAnswerMap = new HashMap<String,String>();
	private ArrayList<String> mAnswerList = new ArrayList<String>();
	/**
	 * Returns the code for a radio button label, or null when the label matches none of the four
	 * answer strings. The map is built on the first call, and the isEmpty check keeps later calls
	 * from rebuilding it.
	 */
	private String getAnswerSelect(String answerSelect){
		if(mAnswerMap.isEmpty()){
			mAnswerMap.put(getString(R.string.dejected_answer_item1), ANSWER_A);
			mAnswerMap.put(getString(R.string.dejected_answer_item2), ANSWER_B);
			mAnswerMap.put(getString(R.string.dejected_answer_item3), ANSWER_C);
			mAnswerMap.put(getString(R.string.dejected_answer_item4), ANSWER_D);
		}
			
		return mAnswerMap.get(answerSelect);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.artery_dejected_from_layout);

        final ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.family_add_actionbar);
		View customNav = actionBar.getCustomView();
		customNav.findViewById(R.id.family_action_add_button).setVisibility(View.INVISIBLE);
		TextView title = (TextView)customNav.findViewById(R.id.family_add_title);
		title.setText(getString(R.string.dejected_select_title));
		
		// Order matters here: the items must exist before the adapter is set, and the pager must
		// exist before the button listeners use it.
		getAssessmentFromList();
    	setupJazziness(JazzyViewPager.TransitionEffect.Stack);
    	addViewLayout();
    	
    	// Checks the first answer up front so the first next press finds a checked button.
    	setDefaultRadioButton();
	}
	
    public void addViewLayout(){
    	nextButton = (Button)findViewById(R.id.next_pager_button);
    	lastButton = (Button)findViewById(R.id.last_pager_button);
    	submitAnswerButton = (Button)findViewById(R.id.submit_answer_button);
    	radioGroup = (RadioGroup)findViewById(R.id.answer_select_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(RadioGroup arg0, int arg1) {
        	}
        });
    	nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the increment, pos is the new page index. With three questions, pressing
				// next on page 2 gives pos 3, which disables next and shows the submit layout,
				// while ViewPager keeps the last page displayed.
				int pos = mJazzyView.getCurrentItem();
				if(pos <= mPagerItems.size()){
					mJazzyView.setCurrentItem(++pos);
				}

				nextButton.setEnabled(pos< mPagerItems.size());
				
				submitAnswerButtonNotIfShow(pos >= mPagerItems.size());
				
				//下一个并将选择结果自动记录
				int id = radioGroup.getCheckedRadioButtonId();
				// The checked button is looked up from its id. Its label text, not the id, then
				// decides the code through getAnswerSelect.
				RadioButton selectButton = (RadioButton)(findViewById(id));
		        String answer = getAnswerSelect(selectButton.getText().toString());
				mAnswerList.add(answer);
			}
		});
    	lastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the decrement, pos is below the question count, so next is re-enabled and
				// the paging buttons replace submit again.
				int pos = mJazzyView.getCurrentItem();
				if(pos >= 0){
					mJazzyView.setCurrentItem(--pos);
				}
				nextButton.setEnabled(pos < mPagerItems.size());
				
				submitAnswerButtonNotIfShow(pos >= mPagerItems.size());
				
				// The guard stops a previous press from removing anything when no answer has been
				// recorded yet.
				if(mAnswerList.size() > 0){
					mAnswerList.remove(mAnswerList.size() - 1);//上一步就不统计该题的结果了
				}
			}
		});
    	
    	submitAnswerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Sends the codes under answer_intent_key. intent_from tells the result screen
				// which questionnaire produced them, and finish removes this screen from the back
				// stack.
				Intent intent = new Intent();
				intent.setClass(DejectedFromActivity.this, AssessmentFromResultActivity.class);
				intent.putStringArrayListExtra("answer_intent_key", mAnswerList);
				intent.putExtra("intent_from", "DejectedFromActivity");
				startActivity(intent);
				finish();
			}
		});
    }
    
    /**
     * Checks the first answer button. It is called at start and from every page scroll callback,
     * so each question starts on the first option.
     */
    public void setDefaultRadioButton(){
    	RadioButton defaultButton = (RadioButton)findViewById(R.id.dejected_answer_button1);
    	radioGroup.check(defaultButton.getId());
    }
    
	/**
	 * When show is true, displays the submit layout and hides the paging buttons; otherwise it
	 * does the reverse. Only one of the two layouts is visible at a time.
	 */
	private void submitAnswerButtonNotIfShow(boolean show){
		if(show){
			findViewById(R.id.submit_answer_button_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.pager_change_button_layout).setVisibility(View.GONE);
		}else{
			findViewById(R.id.submit_answer_button_layout).setVisibility(View.GONE);
			findViewById(R.id.pager_change_button_layout).setVisibility(View.VISIBLE);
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
	
	/**
	 * Rebuilds mPagerItems from the question array, pairing each question with the next
	 * background. With seven questions the backgrounds run 1,2,3,4,5,1,2, because index wraps to 0
	 * once it reaches the array length.
	 */
	private void getAssessmentFromList(){	
		mPagerItems.clear();
		String[] quesstionList = getResources().getStringArray(R.array.dejected_quession_list);

		int index = 0;
		for(String quession:quesstionList){
			int backId = backGroundIds[index];
			index++;
			if(index >= backGroundIds.length){
				index = 0;
			}
			ViewPagerItem item = new ViewPagerItem(quession, backId);
			mPagerItems.add(item);
		}
	}
    /**
     * Attaches the adapter with the given transition and turns off swipe paging so only the
     * buttons move pages. It opens on the first question, and its scroll listener resets the radio
     * selection whenever pages move.
     */
    @SuppressWarnings("static-access")
	private void setupJazziness(JazzyViewPager.TransitionEffect effect) {
        mJazzyView = (JazzyViewPager) findViewById(R.id.assessment_from_quesstion);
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
	 * Question text and background drawable id for one page.
	 */
	public class ViewPagerItem{
		public String quessionText = new String();
		public int viewId = 0;
		
		public ViewPagerItem(String quession,int id){
			quessionText = quession;
			viewId = id;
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
			// JazzyViewPager may wrap a page in an OutlineContainer, so the page object is
			// compared with the wrapper's first child; otherwise the view itself is the page.
			if (view instanceof OutlineContainer) {
				return ((OutlineContainer) view).getChildAt(0) == obj;
			} else {
				return view == obj;
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Inflates the page, applies the item's background and question text, and adds it to
			// the container. It then registers the page by position so destroyItem can find it
			// again.
			View view = LayoutInflater.from(mContext).inflate(R.layout.viewpager_item_layout, null);
			view.findViewById(R.id.viewpager_layout).setBackgroundResource(mPagerItems.get(position).viewId);
			((TextView)view.findViewById(R.id.quession_text)).setText(mPagerItems.get(position).quessionText);
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mJazzyView.setObjectForPosition(view, position);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			// Removes the view registered for this position, found through the mapping set in
			// instantiateItem rather than through obj.
			container.removeView(mJazzyView.findViewFromObject(position));
		}
	}
}
