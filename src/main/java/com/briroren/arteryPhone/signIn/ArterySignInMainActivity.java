/*
 * The click handler checks both fields and starts PhoneServiceUtility.login; the callbacks arrive
 * on the request thread and are posted through mHandler. On success, the account name and password
 * captured at click time in mLoginName and mLoginPwd become the stored account and session. On
 * failure, a toast is shown.
 */
package com.briroren.arteryPhone.signIn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.briroren.arteryPhone.FragmentActivityBase;
import com.briroren.arteryPhone.StandbyActivity;
import com.briroren.arteryPhone.ServiceUtility.PhoneServiceUtility;
import com.briroren.arteryPhone.generic.GenericJSONPushTool;
import com.briroren.arteryPhone.generic.service.SocialServiceCallbackIfc;
import com.briroren.arteryPhone.userInfoManage.UserInfoStore;
import com.briroren.phone.R;

import org.json.JSONObject;

/**
 * 登录：帐号和密码经 PhoneServiceUtility.login 提交。成功后保存用户资料（服务器的性别、
 * 运动、病史编号转成显示文字）、当前帐号和登录会话，进入 StandbyActivity；失败或未填写则提示并停留。
 */
public class ArterySignInMainActivity extends FragmentActivityBase implements SocialServiceCallbackIfc {

	private EditText mNameEdit;
	private EditText mPwdEdit;
	private PhoneServiceUtility mSocialService;
	private Handler mHandler = new Handler();
	private String mLoginName;
	private String mLoginPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login_layout);
		mNameEdit = (EditText) findViewById(R.id.user_name_login_edit);
		mPwdEdit = (EditText) findViewById(R.id.user_password_login_edit);
		mSocialService = new PhoneServiceUtility(this);
		mSocialService.setCallback(this);

		Button loginBtn = (Button) findViewById(R.id.user_login_btn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account is trimmed but the password is kept as typed, so leading or trailing
				// spaces count as part of it.
				mLoginName = mNameEdit.getText().toString().trim();
				mLoginPwd = mPwdEdit.getText().toString();
				if ("".equals(mLoginName) || "".equals(mLoginPwd)) {
					Toast.makeText(ArterySignInMainActivity.this,
							R.string.error_user_name_empty_msg, Toast.LENGTH_SHORT).show();
					return;
				}
				// The int status from login is not checked; the outcome is known only through
				// onLogin or onLoginFailed.
				mSocialService.login(mLoginName, mLoginPwd);
			}
		});
	}

	// 登录应答的 obj 是用户资料，写入 UserInfoStore（帐号 mLoginName 之下）
	private void storeUserInfo(JSONObject user) {
		// These three init calls come before the getUser...ByKey conversions further down in this
		// method.
		GenericJSONPushTool.initUserGender(this);
		GenericJSONPushTool.initUserExercise(this);
		GenericJSONPushTool.initUserDisease(this);
		UserInfoStore store = UserInfoStore.getInstance();
		// The profile is read and written in the admin_info_pref store keyed by the account name,
		// so each account keeps its own entry.
		UserInfoStore info = store.getUserInfo(this, "admin_info_pref", mLoginName);
		// optInt and optString give 0 or an empty string for absent fields, so a sparse reply
		// stores defaults rather than failing.
		info.setUserId(user.optInt(GenericJSONPushTool.JSON_USER_ID_KEY));
		info.setUserAcnt(user.optString(GenericJSONPushTool.JSON_USER_NICKNAME_KEY));
		info.setUserPhonel(user.optString(GenericJSONPushTool.JSON_USER_PHONE_KEY));
		info.setUserEmail(user.optString(GenericJSONPushTool.JSON_USER_EMAIL_KEY));
		info.setUserGender(GenericJSONPushTool.getUserGenderByKey(
				user.optString(GenericJSONPushTool.JSON_USER_GENDER)));
		info.setUserBirthday(user.optString(GenericJSONPushTool.JSON_USER_BIRTHDAY));
		info.setUserHeight(user.optInt(GenericJSONPushTool.JSON_USER_HEIGHT));
		info.setUserWeight(user.optInt(GenericJSONPushTool.JSON_USER_WEIGHT_KEY));
		info.setUserSportCustom(GenericJSONPushTool.getUserExerciseByKey(
				user.optString(GenericJSONPushTool.JSON_USER_EXERCISE_KEY)));
		String diseases = user.optString(GenericJSONPushTool.JSON_USER_DISEASE_KEY);
		// An empty disease field is stored as empty without going through the conversion.
		info.setUserDiseaseHistory("".equals(diseases) ? "" : GenericJSONPushTool.getUserDiseasesByKey(diseases));
		JSONObject meal = user.optJSONObject(GenericJSONPushTool.JSON_USER_IPTAMEAL_KEY);
		// Without the nested meal object the level is 0.
		info.setUserLevel(meal == null ? 0 : meal.optInt(GenericJSONPushTool.JSON_MEAL_LEVEL_KEY));
		info.infoStore(this, "admin_info_pref", mLoginName);
		// The account is marked current and logged in only after infoStore has saved the profile.
		store.setCurrentUserName(this, mLoginName);
		store.setUserLoginSucceed(this, true);
	}

	@Override
	public void onLogin(final Object object) {
		mHandler.post(new Runnable() {
			public void run() {
				storeUserInfo((JSONObject) object);
				// The session stores the credentials and the time of this login for later
				// re-login.
				UserVerifySession.create().sessionSave(ArterySignInMainActivity.this, mLoginName, mLoginPwd);
				startActivity(new Intent(ArterySignInMainActivity.this, StandbyActivity.class));
				// finish drops the login screen, so Back from StandbyActivity does not return to
				// it.
				finish();
			}
		});
	}

	@Override
	public void onLoginFailed(Exception e) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(ArterySignInMainActivity.this,
						R.string.error_user_login_faild_msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
