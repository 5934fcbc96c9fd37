/*
 * Shows the family members fetched from the server. onCreate starts PhoneServiceUtility.getFamily
 * with this activity as callback. onGetFamilys turns the JSON array into FamilyMemberInfo objects
 * on the request thread, and only the list-view binding is posted through mHandler to the main
 * thread. A failure only shows a toast and leaves the list empty.
 */
package com.briroren.arteryPhone.familyMember;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.briroren.arteryPhone.FragmentActivityBase;
import com.briroren.arteryPhone.ServiceUtility.PhoneServiceUtility;
import com.briroren.arteryPhone.generic.service.SocialServiceCallbackIfc;
import com.briroren.phone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 家庭成员列表：打开时经 PhoneServiceUtility.getFamily 向服务器取得，逐行显示称呼和手机号。
 */
public class FamilyListActivity extends FragmentActivityBase implements SocialServiceCallbackIfc {

	/**
	 * Map keys that tie each row's values to the item layout's name and phone views in the
	 * SimpleAdapter below.
	 */
	private static final String KEY_NAME = "name";
	private static final String KEY_PHONE = "phone";
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_family_listview);
		PhoneServiceUtility service = new PhoneServiceUtility(this);
		service.setCallback(this);
		service.getFamily();
	}

	private void showMembers(List<FamilyMemberInfo> members) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (FamilyMemberInfo member : members) {
			Map<String, String> row = new HashMap<String, String>();
			row.put(KEY_NAME, member.mNickname);
			row.put(KEY_PHONE, member.mLoginAcnt);
			rows.add(row);
		}
		ListView listView = (ListView) findViewById(R.id.family_member_listview);
		// The from-keys and to-ids pair by position: name goes to family_member_name and phone to
		// family_member_phone_number.
		listView.setAdapter(new SimpleAdapter(this, rows, R.layout.family_member_list_item,
				new String[] { KEY_NAME, KEY_PHONE },
				new int[] { R.id.family_member_name, R.id.family_member_phone_number }));
	}

	@Override
	public void onGetFamilys(JSONArray json) {
		final List<FamilyMemberInfo> members = new ArrayList<FamilyMemberInfo>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.optJSONObject(i);
			FamilyMemberInfo member = new FamilyMemberInfo();
			// The dotted names are looked up as literal flat keys of each item, not as nested
			// objects; optString gives an empty string when a key is missing.
			member.memberId = item.optString("family.id");
			member.mLoginAcnt = item.optString("family.phone");
			member.mNickname = item.optString("family.familyCall");
			members.add(member);
		}
		// Parsing stays on the request thread; only the view update is posted to the main thread.
		mHandler.post(new Runnable() {
			public void run() {
				showMembers(members);
			}
		});
	}

	@Override
	public void onGetFamilysFailed(Exception e) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(FamilyListActivity.this,
						R.string.error_family_get_memberinfo_msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
