/*
 * Lists the current account's profile in six rows, read from its admin_info_pref record, and opens
 * an edit popup for the tapped row. The popup gets the row position and the main-looper handler.
 * After a save, the handler rebuilds the list from storage. It then sends that record's user id
 * and account to the server through PhoneServiceUtility, with this activity as the callback. Only
 * an upload failure is reported back, as a dialog posted through the same handler.
 */
package com.briroren.arteryPhone.userInfoManage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.briroren.arteryPhone.FragmentActivityBase;
import com.briroren.arteryPhone.ServiceUtility.PhoneServiceUtility;
import com.briroren.arteryPhone.generic.service.SocialServiceCallbackIfc;
import com.briroren.arteryPhone.generic.ui.DialogFactory;
import com.briroren.phone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人资料：列出性别、生日、身高、体重、运动习惯和病史；点击一项打开 UserInfoEditPopupWindow，
 * 保存后收到消息 1001 时刷新列表，并把保存的资料用 fullUserInfo 发给服务器。列表的顺序与 PopupSourceType 的取值一致。
 */
public class UserInfoEditActivity extends FragmentActivityBase implements SocialServiceCallbackIfc {

	/**
	 * Message code the popup sends through mHandler after saving; handleMessage ignores every
	 * other code.
	 */
	static final int MSG_INFO_SAVED = 1001;

	private ListView mListView;

	/**
	 * Bound to the main looper, so the list refresh and the failure dialog both run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_INFO_SAVED) {
				// The list is rebuilt before the upload starts, so it shows the saved values even
				// if the upload then fails.
				showUserInfo();
				UserInfoStore store = UserInfoStore.getInstance();
				String acnt = store.getCurrentUserName(UserInfoEditActivity.this);
				PhoneServiceUtility service = new PhoneServiceUtility(UserInfoEditActivity.this);
				service.setCallback(UserInfoEditActivity.this);
				// The user id comes from a fresh read of the stored record; the singleton only
				// supplies the current account name.
				service.fullUserInfo(store.getUserInfo(UserInfoEditActivity.this, "admin_info_pref", acnt).getUserId(), acnt);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_edit_activity_layout);
		mListView = (ListView) findViewById(R.id.userinfo_edit_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is passed on unchanged, so the row order in showUserInfo is
				// what the popup receives.
				new UserInfoEditPopupWindow(UserInfoEditActivity.this, mHandler, position)
						.showPopupWindow(mListView);
			}
		});
		showUserInfo();
	}

	private void showUserInfo() {
		UserInfoStore store = UserInfoStore.getInstance();
		// getUserInfo returns a new object filled from storage, with 0 or an empty string for any
		// field never written; the singleton itself is not changed.
		store = store.getUserInfo(this, "admin_info_pref", store.getCurrentUserName(this));
		// Each pair becomes one row mapped to the title and info views. A stored height of 172
		// shows as 172 followed by the cm unit string; an unset one shows as 0 with the unit.
		String[][] fields = {
				{ getString(R.string.userinfo_edit_gender_item), store.getUserGender() },
				{ getString(R.string.userinfo_edit_birthday_item), store.getUserBirthday() },
				{ getString(R.string.userinfo_edit_height_item), store.getUserHeight() + getString(R.string.userinfo_height_unit_cm) },
				{ getString(R.string.userinfo_edit_weight_item), store.getUserWeight() + getString(R.string.userinfo_weight_unit_kg) },
				{ getString(R.string.userinfo_edit_sport_custom), store.getUserSportCustom() },
				{ getString(R.string.userinfo_edit_disease_history), store.getUserDiseaseHistory() } };
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String[] field : fields) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", field[0]);
			row.put("info", field[1]);
			rows.add(row);
		}
		mListView.setAdapter(new SimpleAdapter(this, rows, R.layout.user_info_edit_listview_item,
				new String[] { "title", "info" },
				new int[] { R.id.userinfo_listview_item_title, R.id.userinfo_listview_item_info }));
	}

	@Override
	public void onFullUserInfoFailed(Exception e) {
		// Posting to mHandler shows the dialog on the main looper, whichever thread calls this
		// callback.
		mHandler.post(new Runnable() {
			public void run() {
				DialogFactory.createNoListenerDialog(UserInfoEditActivity.this, getString(R.string.error_userinfo_save_title),
						getString(R.string.error_userinfo_save_msg)).create().show();
			}
		});
	}
}
