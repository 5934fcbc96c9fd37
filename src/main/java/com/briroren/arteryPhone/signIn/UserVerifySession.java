/*
 * sessionSave writes the name, password and current time to a private preferences file with a
 * synchronous commit, and also keeps the name and password in fields; sessionLoad refills those
 * fields from the file. The getters return only what one of those two calls put in this instance,
 * which is empty strings for a fresh instance from create(). getServiceLoginTime always reads the
 * file directly.
 */
package com.briroren.arteryPhone.signIn;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 登录成功的帐号、密码和登录时间，保存在 SharedPreferences 中。
 * 会话续期（FragmentActivityBase 超过 3 小时）和上传文件时用它重新登录。
 */
public class UserVerifySession {

	private static final String SESSION_PREF = "user_verify_session";
	private static final String KEY_LOGIN_NAME = "login_name";
	private static final String KEY_LOGIN_PWD = "login_pwd";
	private static final String KEY_LOGIN_TIME = "login_time";

	private String mUserLoginName = "";
	private String mUserLoginPwd = "";

	public static UserVerifySession create() {
		return new UserVerifySession();
	}

	public void sessionLoad(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SESSION_PREF, Context.MODE_PRIVATE);
		mUserLoginName = sp.getString(KEY_LOGIN_NAME, "");
		mUserLoginPwd = sp.getString(KEY_LOGIN_PWD, "");
	}

	// 登录成功后保存帐号、密码，登录时间取当前时间
	public void sessionSave(Context context, String userName, String userPwd) {
		mUserLoginName = userName;
		mUserLoginPwd = userPwd;
		context.getSharedPreferences(SESSION_PREF, Context.MODE_PRIVATE).edit()
				.putString(KEY_LOGIN_NAME, userName)
				.putString(KEY_LOGIN_PWD, userPwd)
				.putLong(KEY_LOGIN_TIME, System.currentTimeMillis())
				.commit();
	}

	// 上次登录成功的时间（毫秒），从未登录为 0
	public long getServiceLoginTime(Context context) {
		// Independent of sessionLoad, so even a fresh instance returns the stored time.
		return context.getSharedPreferences(SESSION_PREF, Context.MODE_PRIVATE)
				.getLong(KEY_LOGIN_TIME, 0);
	}

	public String getUserLoginName() {
		return mUserLoginName;
	}

	public String getUserLoginPwd() {
		return mUserLoginPwd;
	}
}
