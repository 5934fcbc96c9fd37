/*
 * Collects the user's details before the fatigue assessment. UserAssessmentInfo.createCaps builds
 * the items, and each item gets one tappable row that opens either a choice list or a decimal
 * number box; both write into the same mCaps list. The OK button hands that whole list to
 * PhoneServiceUtility.saveGllbUserInfo and shows a non-cancelable spinner, so the screen waits
 * until a callback arrives. Callbacks come on the request thread and are posted through mHandler
 * to the main thread. On success the screen records in shared preferences that the form was filled
 * and opens OverworkFromActivity; on failure it shows an error dialog and keeps the entries for
 * another try.
 */
package com.briroren.arteryPhone.assessmentForm;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briroren.arteryPhone.FragmentActivityBase;
import com.briroren.arteryPhone.ServiceUtility.PhoneServiceUtility;
import com.briroren.arteryPhone.generic.service.SocialServiceCallbackIfc;
import com.briroren.arteryPhone.generic.ui.ArteryProgressbarDialog;
import com.briroren.arteryPhone.generic.ui.DialogFactory;
import com.briroren.phone.R;

import java.util.List;


/**
 * 疲劳评估前填写用户信息：每项一行，点击后选择或填写；确定后上传（saveGllbUserInfo），
 * 成功则记下已填写并回到疲劳评估。
 */
public class UserAssessmentInfoEditActivity extends FragmentActivityBase implements SocialServiceCallbackIfc {

	/**
	 * Shared by the row dialogs, which change each item's current option, and by the upload, which
	 * sends whatever values the items hold at the moment OK is pressed.
	 */
	private List<Capabilities> mCaps = null;
	private ArteryProgressbarDialog mProgressDialog = null;
	/**
	 * Created with the activity on the main thread, so posting to it moves callback work from the
	 * request thread onto the UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assessment_info_edit_layout);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.family_add_actionbar);
		View customNav = actionBar.getCustomView();
		customNav.findViewById(R.id.family_action_add_button).setVisibility(View.INVISIBLE);
		((TextView) customNav.findViewById(R.id.family_add_title)).setText(R.string.overwork_user_base_info);

		mCaps = UserAssessmentInfo.createCaps(this);
		LinearLayout list = (LinearLayout) findViewById(R.id.user_assessment_info_fragment);
		for (final Capabilities cap : mCaps) {
			final TextView row = new TextView(this);
			row.setPadding(24, 24, 24, 24);
			row.setTextSize(18);
			// Rows start with the title alone, even if an item already has a value; the value
			// appears only after it is picked or entered.
			row.setText(cap.getDialogTitle());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCapDialog(cap, row);
				}
			});
			list.addView(row);
		}

		findViewById(R.id.user_info_edit_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new service object is made on each press, with this activity as its callback.
				PhoneServiceUtility service = new PhoneServiceUtility(UserAssessmentInfoEditActivity.this);
				service.setCallback(UserAssessmentInfoEditActivity.this);
				service.saveGllbUserInfo(mCaps, UserAssessmentInfoEditActivity.this);
				mProgressDialog = new ArteryProgressbarDialog(UserAssessmentInfoEditActivity.this);
				mProgressDialog.setMessage(getString(R.string.generic_msg_processing_now));
				// Not cancelable, so only dismissProgress, called from one of the two save
				// callbacks, closes it.
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		});
	}

	/**
	 * 选择项列出选项，填写项给出输入框；选定或确定后该行显示“标题：值”。
	 */
	private void showCapDialog(final Capabilities cap, final TextView row) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(cap.getDialogTitle());
		if (cap instanceof SelectCaps) {
			final List<Option> options = cap.getOptionList();
			String[] items = new String[options.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = options.get(i).getValue();
			}
			// indexOf gives -1 when no option is set or the current one is not in the list, which
			// leaves every item unchecked.
			builder.setSingleChoiceItems(items, options.indexOf(cap.getCurrentOption()),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choosing an item stores it, updates the row and closes the dialog at
							// once, without an OK button.
							cap.setCurrentOption(options.get(which));
							row.setText(cap.getDialogTitle() + "：" + options.get(which).getValue());
							dialog.dismiss();
						}
					});
		} else {
			final EditText edit = new EditText(this);
			edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			if (cap.getCurrentOption() != null) {
				edit.setText(cap.getCurrentOption().getValue());
			}
			builder.setView(edit).setPositiveButton(R.string.generic_alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String value = edit.getText().toString().trim();
							// A blank entry clears the item to null and the row falls back to the
							// title alone. For example, input " 65.5 " is trimmed and shown as the
							// title, a full-width colon, then 65.5.
							cap.setCurrentOption(value.length() > 0 ? new Option(value, true) : null);
							row.setText(value.length() > 0 ? cap.getDialogTitle() + "：" + value : cap.getDialogTitle());
						}
					});
		}
		builder.create().show();
	}

	/**
	 * Guarded so that a callback arriving when no spinner exists, or when it is already closed,
	 * does nothing.
	 */
	private void dismissProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onSaveGllbUserInfo() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				// commit writes the flag synchronously, so it is on disk before
				// OverworkFromActivity is started.
				getSharedPreferences(OverworkFromActivity.EXTAG_SHARED_KEY, Context.MODE_PRIVATE).edit()
						.putBoolean(OverworkFromActivity.EXTAG_SHOWED_INFO_ACTIVITY, true).commit();
				startActivity(new Intent(UserAssessmentInfoEditActivity.this, OverworkFromActivity.class));
				// finish removes this form from the back stack, so Back from the assessment does
				// not return here.
				finish();
			}
		});
	}

	@Override
	public void onSaveGllbUserInfoFailed(final Exception e) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				// Prefers the exception's own message and falls back to the generic save-error
				// text when the exception or its message is null.
				String msg = (e != null && e.getMessage() != null) ? e.getMessage() : getString(R.string.error_userinfo_save_msg);
				DialogFactory.createNoListenerDialog(UserAssessmentInfoEditActivity.this,
						getString(R.string.error_userinfo_save_title), msg).create().show();
			}
		});
	}
}
