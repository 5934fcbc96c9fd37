/*
 * A bottom popup that edits one field of the current user's profile: gender, birthday, height,
 * weight, sport habit or disease history, chosen by the type constant passed to the constructor.
 * The constructor loads the user's store object, inflates either a list layout or a wheel layout
 * into contentView, and calls one setup method that looks up views there and attaches listeners. A
 * confirmed choice is written into the shared store object, persisted with infoStore under
 * "admin_info_pref" and the current user name, and announced to the caller's handler as
 * MSG_INFO_SAVED before the popup closes. List choices skip the save when the value is unchanged,
 * and an invalid birthday keeps the popup open. showPopupWindow toggles the popup at the bottom of
 * a parent view.
 */
package com.briroren.arteryPhone.userInfoManage;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.briroren.arteryPhone.generic.GenericJSONPushTool;
import com.briroren.arteryPhone.wheel.widget.NumericWheelAdapter;
import com.briroren.arteryPhone.wheel.widget.OnWheelScrollListener;
import com.briroren.arteryPhone.wheel.widget.WheelView;
import com.briroren.phone.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class UserInfoEditPopupWindow extends PopupWindow {

	/**
	 * Wheel positions are offsets from the start constants: position i shows START + i. The year
	 * wheel runs from 1900 to 2200, and DEFAULT_YEAR_ITEM 1985 becomes position 1985 - 1900 = 85.
	 */
	private static final int YEAR_START_ITEM = 1900;
	private static final int YEAR_END_ITEM = 2200;
	private static final int DEFAULT_YEAR_ITEM = 1985;
	private static final int MONTH_START_ITEM = 1;
	private static final int MONTH_END_ITEM = 12;
	private static final int DEFAULT_MONTH_ITEM = 1;
	private static final int DATE_START_ITEM = 1;
	private static final int DATE_END_ITEM = 31;
	private static final int DEFAULT_DATE_ITEM = 1;

	/**
	 * The height wheel runs from 30 to 300, so a stored height of 170 is shown at position 170 -
	 * 30 = 140.
	 */
	private static final int HEIGHT_START_ITEM = 30;
	private static final int HEIGHT_END_ITEM = 300;

	/**
	 * The weight wheel runs from 10 to 300, so a stored weight of 70 is shown at position 70 - 10
	 * = 60.
	 */
	private static final int WEIGHT_START_ITEM = 10;
	private static final int WEIGHT_END_ITEM = 300;

	private View contentView = null;
	/**
	 * Holds the Activity given to the constructor. It serves as the context for inflation, string
	 * resources, toasts and every store call.
	 */
	private Context mActivity = null;
	/**
	 * The caller's handler. It receives an empty Message with what = MSG_INFO_SAVED after each
	 * persisted change.
	 */
	private Handler mHandler = null;

	private TextView mPopupTitle = null;
	/**
	 * Holds the object returned by getUserInfo for the current user. Setters change this object in
	 * memory, and only infoStore persists it.
	 */
	private UserInfoStore mUserInfoStore = null;

	/**
	 * These three fields hold wheel positions, not calendar values. setBirthdaySelectLayout
	 * overwrites these initial values before the OK button can be pressed.
	 */
	private int mSelectDate = 1;
	private int mSelectYear = 1991;
	private int mSelectMonth = 1;

	/**
	 * These values are passed as infoSourceType. Gender, sport and disease history share the list
	 * layout, while birthday, height and weight share the wheel layout.
	 */
	public final static int PopupSourceType_gender = 0;

	public final static int PopupSourceType_birthday = 1;

	public final static int PopupSourceType_height = 2;

	public final static int PopupSourceType_weight = 3;

	public final static int PopupSourceType_sportCustom = 4;

	public final static int PopupSourceType_diseaseHistory = 5;

	/**
	 * The separator used both to split the stored disease history string and to join the checked
	 * items when saving. It is also compiled as a regex in getStrings, where a comma has no
	 * special meaning.
	 */
	private final String EXT_SPLIT_CHAR = ",";

	/**
	 * infoSourceType selects both the layout and the setup method. An unknown value leaves
	 * contentView null and attaches no listeners.
	 */
	public UserInfoEditPopupWindow(Activity activity, Handler handler,
			int infoSourceType) {
		mActivity = activity;

		mHandler = handler;

		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mUserInfoStore = UserInfoStore.getInstance();

		String currentName = mUserInfoStore.getCurrentUserName(mActivity);
		// The singleton reference is replaced by the object getUserInfo returns for this user
		// name. All later reads, setters and infoStore calls go through that returned object.
		mUserInfoStore = mUserInfoStore.getUserInfo(mActivity,
				"admin_info_pref", currentName);

		// The layout must be inflated before the second switch, because every setup method looks
		// its views up in contentView. An unknown type inflates nothing and wires nothing.
		switch (infoSourceType) {
		case PopupSourceType_gender:
		case PopupSourceType_sportCustom:
		case PopupSourceType_diseaseHistory:
			contentView = inflater.inflate(R.layout.gender_select_popupwindow,
					null);
			break;
		case PopupSourceType_birthday:
		case PopupSourceType_height:
		case PopupSourceType_weight:
			contentView = inflater.inflate(R.layout.wheel_select_popupwindow,
					null);
			break;
		default:
			break;
		}

		// For an unknown type this passes null, and the popup gets no content.
		setContentView(contentView);

		setHeight(LayoutParams.WRAP_CONTENT);
		setWidth(LayoutParams.MATCH_PARENT);
		setOutsideTouchable(true);
		update();
		setAnimationStyle(R.style.AnimationPreview);
		
		switch (infoSourceType) {
		case PopupSourceType_gender:
			setGenderSelectPopupWindowLayout();
			break;
		case PopupSourceType_birthday:
			setBirthdaySelectLayout();
			break;
		case PopupSourceType_height:
			setHeightSelectLayout();
			break;
		case PopupSourceType_weight:
			setWeightSelectLayout();
			break;
		case PopupSourceType_sportCustom:
			setSportSelectPopupWindowLayout();
			break;
		case PopupSourceType_diseaseHistory:
			setDiseaseHistoryPopupWindowLayout();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows one wheel preset to the stored height. The OK button persists the wheel's value,
	 * notifies the handler and closes the popup.
	 */
	private void setHeightSelectLayout() {
		final WheelView heightWheelView = (WheelView) contentView
				.findViewById(R.id.wheelview_select_item_1);

		final WheelView secondWheelView = (WheelView) contentView
				.findViewById(R.id.wheelview_select_item_2);
		// The wheel layout is shared with the birthday editor, so the second wheel is hidden
		// because height needs only one value.
		secondWheelView.setVisibility(View.GONE);

		Button okButton = (Button) contentView
				.findViewById(R.id.edit_popupwindow_ok_btn);

		heightWheelView.setAdapter(new NumericWheelAdapter(HEIGHT_START_ITEM,
				HEIGHT_END_ITEM));
		heightWheelView.setLabel(mActivity.getResources().getString(
				R.string.userinfo_height_unit_cm));
		// Converts the stored value into a wheel position. For example, 175 cm becomes 175 - 30 =
		// 145.
		int idx = mUserInfoStore.getUserHeight() - HEIGHT_START_ITEM;
		heightWheelView.setCurrentItem(idx);

		heightWheelView.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			
			public void onScrollingFinished(WheelView wheel) {
				// Converts the position back to a value: position 145 gives 145 + 30 = 175. This
				// only changes the store object in memory; nothing is persisted until OK is
				// pressed.
				int currentHeight = heightWheelView.getCurrentItem()
						+ HEIGHT_START_ITEM;
				mUserInfoStore.setUserHeight(currentHeight);
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The wheel is read again here, so the saved value matches the wheel even if no
				// finished-scroll event has arrived.
				int currentHeight = heightWheelView.getCurrentItem()
						+ HEIGHT_START_ITEM;
				mUserInfoStore.setUserHeight(currentHeight);

				String acnt = mUserInfoStore.getCurrentUserName(mActivity);
				// Persists the whole store object under the current user name, not just the
				// height.
				mUserInfoStore.infoStore(mActivity,
						"admin_info_pref", acnt);

				// Tells the owning screen that a field was saved, so it can refresh. This is sent
				// before the popup is dismissed.
				Message msg = new Message();
				msg.what = UserInfoEditActivity.MSG_INFO_SAVED;
				mHandler.sendMessage(msg);

				dismiss();
			}
		});
	}

	/**
	 * Works the same way as the height editor, using the 10 to 300 range and the weight setters.
	 */
	private void setWeightSelectLayout() {
		final WheelView weightWheelView = (WheelView) contentView
				.findViewById(R.id.wheelview_select_item_1);

		final WheelView secondWheelView = (WheelView) contentView
				.findViewById(R.id.wheelview_select_item_2);
		secondWheelView.setVisibility(View.GONE);

		Button okButton = (Button) contentView
				.findViewById(R.id.edit_popupwindow_ok_btn);

		weightWheelView.setAdapter(new NumericWheelAdapter(WEIGHT_START_ITEM,
				WEIGHT_END_ITEM));
		weightWheelView.setLabel(mActivity.getResources().getString(
				R.string.userinfo_weight_unit_kg));
		// Stored weight 70 becomes position 60, and position 60 is saved back as 70.
		int idx = mUserInfoStore.getUserWeight() - WEIGHT_START_ITEM;
		weightWheelView.setCurrentItem(idx);

		weightWheelView.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			
			public void onScrollingFinished(WheelView wheel) {
				int currentWeight = weightWheelView.getCurrentItem()
						+ WEIGHT_START_ITEM;
				mUserInfoStore.setUserWeight(currentWeight);
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				int currentWeight = weightWheelView.getCurrentItem()
						+ WEIGHT_START_ITEM;
				mUserInfoStore.setUserWeight(currentWeight);

				String acnt = mUserInfoStore.getCurrentUserName(mActivity);
				mUserInfoStore.infoStore(mActivity,
						"admin_info_pref", acnt);

				Message msg = new Message();
				msg.what = UserInfoEditActivity.MSG_INFO_SAVED;
				mHandler.sendMessage(msg);

				dismiss();
			}
		});
	}

	/**
	 * Uses all three wheels for year, month and day. The composed date is validated before it is
	 * saved.
	 */
	private void setBirthdaySelectLayout() {
		final WheelView yearWheelView = (WheelView) contentView
				.findViewById(R.id.wheelview_select_item_1);

		final WheelView monthWheelView = (WheelView) contentView
				.findViewById(R.id.wheelview_select_item_2);

		final WheelView dateWheelView = (WheelView) contentView
				.findViewById(R.id.wheelview_select_item_3);
		// The third wheel is made visible only here, because the height and weight editors use the
		// same layout with one wheel.
		dateWheelView.setVisibility(View.VISIBLE);

		Button okButton = (Button) contentView
				.findViewById(R.id.edit_popupwindow_ok_btn);

		yearWheelView.setAdapter(new NumericWheelAdapter(YEAR_START_ITEM,
				YEAR_END_ITEM));
		yearWheelView.setLabel(mActivity.getResources().getString(
				R.string.userinfo_year_unit));
		// The wheels always start at 1985-01-01. The stored birthday is not read to preset them.
		yearWheelView.setCurrentItem(DEFAULT_YEAR_ITEM - YEAR_START_ITEM);

		monthWheelView.setAdapter(new NumericWheelAdapter(MONTH_START_ITEM,
				MONTH_END_ITEM));
		monthWheelView.setLabel(mActivity.getResources().getString(
				R.string.userinfo_month_unit));
		monthWheelView.setCurrentItem(DEFAULT_MONTH_ITEM - MONTH_START_ITEM);

		dateWheelView.setAdapter(new NumericWheelAdapter(DATE_START_ITEM,
				DATE_END_ITEM));
		dateWheelView.setLabel(mActivity.getResources().getString(
				R.string.userinfo_date_unit));
		dateWheelView.setCurrentItem(DEFAULT_DATE_ITEM - DATE_START_ITEM);

		// Seeds the position fields so that OK works even if the user never scrolls. With the
		// defaults, this gives 85, 0 and 0.
		mSelectYear = yearWheelView.getCurrentItem();
		mSelectMonth = monthWheelView.getCurrentItem();
		mSelectDate = dateWheelView.getCurrentItem();

		yearWheelView.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			
			public void onScrollingFinished(WheelView wheel) {
				// Each wheel's finished-scroll listener records only its own position. The OK
				// handler combines the three.
				mSelectYear = yearWheelView.getCurrentItem();
			}
		});

		monthWheelView.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			
			public void onScrollingFinished(WheelView wheel) {
				mSelectMonth = monthWheelView.getCurrentItem();
			}
		});

		dateWheelView.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			
			public void onScrollingFinished(WheelView wheel) {
				mSelectDate = dateWheelView.getCurrentItem();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Positions become calendar values. Year position 85 is not above 1900, so 85 +
				// 1900 = 1985. Month 0 becomes 1 and day 0 becomes 1, which gives "1985-01-01".
				String birthday = String.format("%04d-%02d-%02d",
						((mSelectYear > YEAR_START_ITEM) ? mSelectYear : (mSelectYear + YEAR_START_ITEM)),
						mSelectMonth + MONTH_START_ITEM,
						mSelectDate + DATE_START_ITEM);

				// strict parsing rejects impossible dates such as 02-30
				try {
					// With lenient parsing off, a date such as 1985-04-31 throws ParseException.
					// The handler then shows a toast and returns, so nothing is saved and the
					// popup stays open.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					sdf.setLenient(false);
					sdf.parse(birthday);
				} catch (ParseException e) {
					Toast.makeText(mActivity,
							mActivity.getString(R.string.userinfo_date_error),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// A birthday reaches this point only after it has parsed as a real yyyy-MM-dd
				// date.
				mUserInfoStore.setUserBirthday(birthday);
				
				String acnt = mUserInfoStore.getCurrentUserName(mActivity);
				mUserInfoStore.infoStore(mActivity, "admin_info_pref", acnt);

				Message msg = new Message();
				msg.what = UserInfoEditActivity.MSG_INFO_SAVED;
				mHandler.sendMessage(msg);
				
				dismiss();
			}
		});
	}

	/**
	 * Uses the list layout with two rows and hides the third. A tap on either row saves that
	 * gender if it differs from the stored one, then closes the popup.
	 */
	private void setGenderSelectPopupWindowLayout() {
		mPopupTitle = (TextView) contentView
				.findViewById(R.id.userinfo_edit_popup_title);
		LinearLayout menSelectLayout = (LinearLayout) contentView
				.findViewById(R.id.select_item_layout_1);
		LinearLayout wenSelectLayout = (LinearLayout) contentView
				.findViewById(R.id.select_item_layout_2);
		View blankItemLayout = contentView
				.findViewById(R.id.select_item_layout_3);
		// The list layout has three rows, but gender needs only two.
		blankItemLayout.setVisibility(View.GONE);
		
		mPopupTitle.setText(mActivity.getResources().getString(
				R.string.userinfo_edit_gender_item));

		String gender = mUserInfoStore.getUserGender();
		// Any stored value other than the men text, including null, marks the second row.
		if (!(mActivity.getResources().getString(R.string.gender_select_men_text).equals(gender))) {
			setArrowIconVisible(View.INVISIBLE, View.VISIBLE, View.GONE);
		} else {
			setArrowIconVisible(View.VISIBLE, View.INVISIBLE, View.GONE);
		}

		menSelectLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The marker moves at once, before the save check, so the row shows as selected
				// even when nothing is saved.
				setArrowIconVisible(View.VISIBLE, View.INVISIBLE, View.GONE);

				// The comparison uses the value that getUserGenderByKey returns for the stored
				// gender, not the raw stored value that set the initial marker.
				String gender = GenericJSONPushTool.getUserGenderByKey(mUserInfoStore.getUserGender());
				if (!(mActivity.getResources().getString(R.string.gender_select_men_text).equals(gender))) {
					String userGender = mActivity.getResources().getString(R.string.gender_select_men_text);
					mUserInfoStore.setUserGender(userGender);
									
				String acnt = mUserInfoStore.getCurrentUserName(mActivity);
				mUserInfoStore.infoStore(mActivity, "admin_info_pref", acnt);
				
				Message msg = new Message();
				msg.what = UserInfoEditActivity.MSG_INFO_SAVED;
				mHandler.sendMessage(msg);
				
				}
				// The popup is dismissed whether or not anything was saved. Only a change persists
				// and sends MSG_INFO_SAVED.
				dismiss();

			}
		});

		// This mirrors the men row, but uses the women text and marks the second row.
		wenSelectLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				setArrowIconVisible(View.INVISIBLE, View.VISIBLE, View.GONE);
				String gender = GenericJSONPushTool.getUserGenderByKey(mUserInfoStore.getUserGender());
				if (!(mActivity.getResources().getString(R.string.gender_select_wen_text).equals(gender))) {
					String userGender = mActivity.getResources().getString(R.string.gender_select_wen_text);
					mUserInfoStore.setUserGender(userGender);
								
				String acnt = mUserInfoStore.getCurrentUserName(mActivity);
				mUserInfoStore.infoStore(mActivity, "admin_info_pref", acnt);
								
				Message msg = new Message();
				msg.what = UserInfoEditActivity.MSG_INFO_SAVED;
				mHandler.sendMessage(msg);
				
				}
			
				dismiss();
			}
		});

	}
	
	/**
	 * Extends setArrowIconVisible to the fourth row used by the disease history list, applying the
	 * same visibility and selected-text rule.
	 */
	private void setDiseaseArrowIconVisible(int item1, int item2, int item3, int item4) {
		setArrowIconVisible(item1, item2, item3);
		
		
		View selectIcon4 = contentView
				.findViewById(R.id.selected_icon_4);
		selectIcon4.setVisibility(item4);
		
		TextView selectText4 = (TextView) contentView
				.findViewById(R.id.select_text_item_4);
		selectText4.setSelected(item4 == View.VISIBLE);
	}
	/**
	 * Sets the visibility of each row's marker icon and marks that row's text as selected only
	 * when the value is VISIBLE. INVISIBLE and GONE both clear the selection.
	 */
	private void setArrowIconVisible(int item1, int item2, int item3) {
		View selectIcon1 = contentView
				.findViewById(R.id.selected_icon_1);
		selectIcon1.setVisibility(item1);
		View selectIcon2 = contentView
				.findViewById(R.id.selected_icon_2);
		selectIcon2.setVisibility(item2);
		View selectIcon3 = contentView
				.findViewById(R.id.selected_icon_3);
		selectIcon3.setVisibility(item3);
		
		TextView selectText1 = (TextView) contentView
				.findViewById(R.id.select_text_item_1);
		selectText1.setSelected(item1 == View.VISIBLE);
		TextView selectText2 = (TextView) contentView
				.findViewById(R.id.select_text_item_2);
		selectText2.setSelected(item2 == View.VISIBLE);
		TextView selectText3 = (TextView) contentView
				.findViewById(R.id.select_text_item_3);
		selectText3.setSelected(item3 == View.VISIBLE);
	}

	/**
	 * Reuses the list layout with three relabelled rows. Each tap saves that option if it differs
	 * from the stored one, then closes the popup.
	 */
	private void setSportSelectPopupWindowLayout() {
		mPopupTitle = (TextView) contentView
				.findViewById(R.id.userinfo_edit_popup_title);
		LinearLayout selectItem_0 = (LinearLayout) contentView
				.findViewById(R.id.select_item_layout_1);
		LinearLayout selectItem_1 = (LinearLayout) contentView
				.findViewById(R.id.select_item_layout_2);
		LinearLayout selectItem_2 = (LinearLayout) contentView
				.findViewById(R.id.select_item_layout_3);

		mPopupTitle.setText(mActivity.getResources().getString(
				R.string.userinfo_edit_sport_custom));
		
		TextView selectText1 = (TextView) contentView
				.findViewById(R.id.select_text_item_1);
		selectText1.setText(mActivity.getResources().getString(
				R.string.edit_sport_item_0));
		
		TextView selectText2 = (TextView) contentView
				.findViewById(R.id.select_text_item_2);
		selectText2.setText(mActivity.getResources().getString(
				R.string.edit_sport_item_1));
		
		TextView selectText3 = (TextView) contentView
				.findViewById(R.id.select_text_item_3);
		selectText3.setText(mActivity.getResources().getString(
				R.string.edit_sport_item_2));

		String sport = mUserInfoStore.getUserSportCustom();
		// Matches the stored value against the first two labels. Anything else, including null or
		// an unrecognised value, marks the third row.
		if (mActivity.getResources().getString(R.string.edit_sport_item_0).equals(sport)) {
			setArrowIconVisible(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
		} else if (mActivity.getResources().getString(
				R.string.edit_sport_item_1).equals(sport)) {
			setArrowIconVisible(View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
		} else {
			setArrowIconVisible(View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
		}

		selectItem_0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				setArrowIconVisible(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);

				// Compares the stored value with this row's label. The store is updated, persisted
				// and notified only when they differ.
				String sport = mUserInfoStore.getUserSportCustom();
				if (!(mActivity.getResources().getString(R.string.edit_sport_item_0).equals(sport))) {
					String userSport = mActivity.getResources().getString(R.string.edit_sport_item_0);
					mUserInfoStore.setUserSportCustom(userSport);
					
					String acnt = mUserInfoStore.getCurrentUserName(mActivity);
					mUserInfoStore.infoStore(mActivity, "admin_info_pref", acnt);
								
					Message msg = new Message();
					msg.what = UserInfoEditActivity.MSG_INFO_SAVED;
					mHandler.sendMessage(msg);
					
				}
			
				// Dismissed in every case, so tapping the already selected row just closes the
				// popup.
				dismiss();
			}
		});

		selectItem_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				setArrowIconVisible(View.INVISIBLE, View.VISIBLE, View.INVISIBLE);

				String sport = mUserInfoStore.getUserSportCustom();
				if (!(mActivity.getResources().getString(R.string.edit_sport_item_1).equals(sport))) {
					String userSport = mActivity.getResources().getString(R.string.edit_sport_item_1);
					mUserInfoStore.setUserSportCustom(userSport);
					
					String acnt = mUserInfoStore.getCurrentUserName(mActivity);
					mUserInfoStore.infoStore(mActivity, "admin_info_pref", acnt);
								
					Message msg = new Message();
					msg.what = UserInfoEditActivity.MSG_INFO_SAVED;
					mHandler.sendMessage(msg);
					
				}
			
				dismiss();
			}
		});

		selectItem_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				setArrowIconVisible(View.INVISIBLE, View.INVISIBLE, View.VISIBLE);

				String sport = mUserInfoStore.getUserSportCustom();
				if (!(mActivity.getResources().getString(R.string.edit_sport_item_2).equals(sport))) {
					String userSport = mActivity.getResources().getString(R.string.edit_sport_item_2);
					mUserInfoStore.setUserSportCustom(userSport);
					
					String acnt = mUserInfoStore.getCurrentUserName(mActivity);
					mUserInfoStore.infoStore(mActivity, "admin_info_pref", acnt);
								
					Message msg = new Message();
					msg.what = UserInfoEditActivity.MSG_INFO_SAVED;
					mHandler.sendMessage(msg);
				
				}
				dismiss();
			}
		});
	}

	/**
	 * A multi-select list. Row taps toggle checkboxes and markers, and only the OK button saves
	 * the joined result.
	 */
	private void setDiseaseHistoryPopupWindowLayout() {
		mPopupTitle = (TextView) contentView
				.findViewById(R.id.userinfo_edit_popup_title);
		LinearLayout selectItem_1 = (LinearLayout) contentView
				.findViewById(R.id.select_item_layout_1);
		LinearLayout selectItem_2 = (LinearLayout) contentView
				.findViewById(R.id.select_item_layout_2);
		LinearLayout selectItem_3 = (LinearLayout) contentView
				.findViewById(R.id.select_item_layout_3);
		LinearLayout selectItem_4 = (LinearLayout) contentView
				.findViewById(R.id.select_item_layout_4);
		// The third row is set visible here because the gender editor hides it in the same layout.
		selectItem_3.setVisibility(View.VISIBLE);

		mPopupTitle.setText(mActivity.getResources().getString(
				R.string.userinfo_edit_disease_history));
		
		TextView selectText1 = (TextView) contentView
				.findViewById(R.id.select_text_item_1);
		selectText1.setText(mActivity.getResources().getString(
				R.string.edit_disease_history_item_a));
		
		TextView selectText2 = (TextView) contentView
				.findViewById(R.id.select_text_item_2);
		selectText2.setText(mActivity.getResources().getString(
				R.string.edit_disease_history_item_b));
		
		TextView selectText3 = (TextView) contentView
				.findViewById(R.id.select_text_item_3);
		selectText3.setText(mActivity.getResources().getString(
				R.string.edit_disease_history_item_c));
		
		TextView selectText4 = (TextView) contentView
				.findViewById(R.id.select_text_item_4);
		selectText4.setText(mActivity.getResources().getString(
				R.string.edit_disease_history_item_c));
		
		Button selectButton = (Button) contentView
				.findViewById(R.id.edit_popupwindow_ok_btn);
		selectButton.setVisibility(View.VISIBLE);
		
		// Checkbox 0 is hidden and checkboxes 1 to 3 are shown. Checkbox 4's visibility is not set
		// here, although tapping row 4 still toggles it.
		CheckBox checkBoxItem_0 = (CheckBox) contentView
				.findViewById(R.id.select_item_checkbox_0);
		checkBoxItem_0.setVisibility(View.INVISIBLE);
		
		CheckBox checkBoxItem_1 = (CheckBox) contentView
				.findViewById(R.id.select_item_checkbox_1);
		checkBoxItem_1.setVisibility(View.VISIBLE);
		
		CheckBox checkBoxItem_2 = (CheckBox) contentView
				.findViewById(R.id.select_item_checkbox_2);
		checkBoxItem_2.setVisibility(View.VISIBLE);
		
		CheckBox checkBoxItem_3 = (CheckBox) contentView
				.findViewById(R.id.select_item_checkbox_3);
		checkBoxItem_3.setVisibility(View.VISIBLE);
		
		// Splits the stored comma-joined history and checks the box for each known label. For
		// "A,C", boxes 1 and 3 are checked. Unknown tokens are ignored, and the marker icons are
		// not preset.
		String diseaseStr = mUserInfoStore.getUserDiseaseHistory();
		String[] resStr = getStrings(diseaseStr);
		if (resStr != null && resStr.length > 0) {
			for (String support:resStr) {
				if (mActivity.getResources().getString(R.string.edit_disease_history_item_a).equals(support)) {
					checkBoxItem_1.setChecked(true);
				} else if (mActivity.getResources().getString(R.string.edit_disease_history_item_b).equals(support)) {
					checkBoxItem_2.setChecked(true);
				} else if (mActivity.getResources().getString(R.string.edit_disease_history_item_c).equals(support)) {
					checkBoxItem_3.setChecked(true);
				}
				
			}
		} 
	
		selectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Builds ",label" for each checked box in the order 1, 2, 3. For example, boxes 1
				// and 3 give ",A,C". Box 4 is never read.
				String value = new String();
				
				CheckBox checkBoxItem_1 = (CheckBox) contentView
						.findViewById(R.id.select_item_checkbox_1);
				if (checkBoxItem_1.isChecked()) {
					String disease = mActivity.getResources().getString(R.string.edit_disease_history_item_a);
					value = value.concat(EXT_SPLIT_CHAR).concat(disease);
				}

				CheckBox checkBoxItem_2 = (CheckBox) contentView
						.findViewById(R.id.select_item_checkbox_2);
				if (checkBoxItem_2.isChecked()) {
					String disease = mActivity.getResources().getString(R.string.edit_disease_history_item_b);
					value = value.concat(EXT_SPLIT_CHAR).concat(disease);
				}
							
				CheckBox checkBoxItem_3 = (CheckBox) contentView
						.findViewById(R.id.select_item_checkbox_3);
				if (checkBoxItem_3.isChecked()) {
					String disease = mActivity.getResources().getString(R.string.edit_disease_history_item_c);
					value = value.concat(EXT_SPLIT_CHAR).concat(disease);
				}
				
				
				
				// The comparison runs before the leading separator is removed. If the check
				// passes, the first character is stripped: ",A,C" becomes "A,C". With no box
				// checked, the value stays empty and the empty string is stored.
				if (!(mActivity.getResources().getString(R.string.edit_disease_history_item_0).equals(value))) {
					// drop the leading separator; nothing to drop when no item is checked
					if (value.length() > 0) {
						value = value.substring(1);
					}
					mUserInfoStore.setUserDiseaseHistory(value);
					
					String acnt = mUserInfoStore.getCurrentUserName(mActivity);
					mUserInfoStore.infoStore(mActivity, "admin_info_pref", acnt);
								
					Message msg = new Message();
					msg.what = UserInfoEditActivity.MSG_INFO_SAVED;
					mHandler.sendMessage(msg);
					
				}
			
				// The popup closes even when the save is skipped.
				dismiss();
				
			}
		});
		
		// Each row tap flips its own checkbox and marker and leaves the other rows as they are.
		// Nothing is persisted here.
		selectItem_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// The other markers' current visibility is read back so that
				// setDiseaseArrowIconVisible redraws them unchanged.
				int visible_2 = contentView.findViewById(R.id.selected_icon_2).getVisibility();
				int visible_3 = contentView.findViewById(R.id.selected_icon_3).getVisibility();
				int visible_4 = contentView.findViewById(R.id.selected_icon_4).getVisibility();
				
				CheckBox checkBoxItem_1 = (CheckBox) contentView
						.findViewById(R.id.select_item_checkbox_1);
				boolean isChecked = checkBoxItem_1.isChecked();
				checkBoxItem_1.setChecked(!isChecked);
				
				// Based on the state before the flip. A box that was checked becomes unchecked and
				// its marker is hidden, and the reverse.
				int visible_1 = isChecked ? View.INVISIBLE : View.VISIBLE;
				
				setDiseaseArrowIconVisible(visible_1, visible_2, visible_3, visible_4);

			}
		});

		selectItem_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int visible_1 = contentView.findViewById(R.id.selected_icon_1).getVisibility();
				int visible_3 = contentView.findViewById(R.id.selected_icon_3).getVisibility();
				int visible_4 = contentView.findViewById(R.id.selected_icon_4).getVisibility();
				
				CheckBox checkBoxItem_2 = (CheckBox) contentView
						.findViewById(R.id.select_item_checkbox_2);
				boolean isChecked = checkBoxItem_2.isChecked();
				checkBoxItem_2.setChecked(!isChecked);
				
				int visible_2 = isChecked ? View.INVISIBLE : View.VISIBLE;
				setDiseaseArrowIconVisible(visible_1, visible_2, visible_3, visible_4);

			}
		});

		selectItem_3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				int visible_1 = contentView.findViewById(R.id.selected_icon_1).getVisibility();
				int visible_2 = contentView.findViewById(R.id.selected_icon_2).getVisibility();
				int visible_4 = contentView.findViewById(R.id.selected_icon_4).getVisibility();
				
				CheckBox checkBoxItem_3 = (CheckBox) contentView
						.findViewById(R.id.select_item_checkbox_3);
				boolean isChecked = checkBoxItem_3.isChecked();
				checkBoxItem_3.setChecked(!isChecked);
				
				int visible_3 = isChecked ? View.INVISIBLE : View.VISIBLE;
				setDiseaseArrowIconVisible(visible_1, visible_2, visible_3, visible_4);
		
			}
		});
		
		// Toggles checkbox 4 and marker 4 the same way as the other rows. The OK handler never
		// includes this row in the saved value.
		selectItem_4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int visible_1 = contentView.findViewById(R.id.selected_icon_1).getVisibility();
				int visible_2 = contentView.findViewById(R.id.selected_icon_2).getVisibility();
				int visible_3 = contentView.findViewById(R.id.selected_icon_3).getVisibility();
				
				CheckBox checkBoxItem_4 = (CheckBox) contentView
						.findViewById(R.id.select_item_checkbox_4);
				boolean isChecked = checkBoxItem_4.isChecked();
				checkBoxItem_4.setChecked(!isChecked);
				
				int visible_4 = isChecked ? View.INVISIBLE : View.VISIBLE;
				setDiseaseArrowIconVisible(visible_1, visible_2, visible_3, visible_4);
			}
		});
	}
	
	/**
	 * Acts as a toggle. When the popup is hidden, it is shown centred along the bottom of parent's
	 * window with no offset. When it is already showing, it is dismissed instead.
	 */
	public void showPopupWindow(View parent) {
		if (!this.isShowing()) {
			this.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} else {
			this.dismiss();
		}
	}
	
	/**
	 * Splits on EXT_SPLIT_CHAR with a fresh Pattern on each call. As with Pattern.split, "A,C"
	 * gives {"A","C"}, a leading comma yields a leading empty element, and trailing empty elements
	 * are dropped.
	 */
	public String[] getStrings(String str) {
        Pattern pat = Pattern.compile(EXT_SPLIT_CHAR);
        return pat.split(str);
    }

}
