/*
 * Stores one account's profile as separate SharedPreferences entries, each keyed by the account
 * name plus a field suffix. The current account name and the login flag are kept in their own
 * file. Callers use the shared instance for the login-file calls. For profile data they call
 * getUserInfo to get a separate object filled from a named file, change it through the setters,
 * and write it back with infoStore. Every write uses commit, so the values are on disk when the
 * call returns.
 */
package com.briroren.arteryPhone.userInfoManage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户资料，保存在 SharedPreferences 中：每个帐号一份记录，键为“帐号.字段”。
 * 性别、运动习惯、病史存的是显示文字（服务器的编号由登录时经 GenericJSONPushTool 转换），
 * 病史为逗号分隔的多项文字，生日为 yyyy-MM-dd。
 * 当前帐号与登录是否成功另存在 LOGIN_PREF 中。
 */
public class UserInfoStore {

	/**
	 * File holding only the current account name and the login-succeeded flag, kept apart from the
	 * per-account records.
	 */
	private static final String LOGIN_PREF = "user_login_pref";
	private static final String KEY_CURRENT_NAME = "current_user_name";
	private static final String KEY_LOGIN_SUCCEED = "login_succeed";

	/**
	 * Suffixes appended to the account name. For account 13800000001, the height lives under
	 * 13800000001.height in whichever file the caller names.
	 */
	private static final String KEY_ID = ".id";
	private static final String KEY_ACNT = ".acnt";
	private static final String KEY_PHONE = ".phone";
	private static final String KEY_EMAIL = ".email";
	private static final String KEY_GENDER = ".gender";
	private static final String KEY_BIRTHDAY = ".birthday";
	private static final String KEY_HEIGHT = ".height";
	private static final String KEY_WEIGHT = ".weight";
	private static final String KEY_SPORT = ".sport";
	private static final String KEY_DISEASE = ".disease";
	private static final String KEY_LEVEL = ".level";
	private static final String KEY_HEAD_ICON = ".headIcon";

	/**
	 * Created lazily by getInstance; profile data is read through getUserInfo, which always
	 * returns a different object.
	 */
	private static UserInfoStore sInstance = null;

	/**
	 * Fields of one record; their defaults of 0 or an empty string match the defaults getUserInfo
	 * uses for missing keys.
	 */
	private int mUserId = 0;
	private String mUserAcnt = "";
	private String mUserPhonel = "";
	private String mUserEmail = "";
	private String mUserGender = "";
	private String mUserBirthday = "";
	/**
	 * Height and weight are plain integers; the edit screen appends the cm and kg unit strings
	 * when displaying them.
	 */
	private int mUserHeight = 0;
	private int mUserWeight = 0;
	private String mUserSportCustom = "";
	private String mUserDiseaseHistory = "";
	private int mUserLevel = 0;
	/**
	 * Has a getter but no setter, so it only takes a value from getUserInfo, and infoStore writes
	 * back whatever was read.
	 */
	private String mUserHeadIconPath = "";

	/**
	 * Synchronized so two threads racing on the first call still end up sharing one instance.
	 */
	public static synchronized UserInfoStore getInstance() {
		if (sInstance == null)
			sInstance = new UserInfoStore();
		return sInstance;
	}

	/**
	 * Empty when no name has ever been stored.
	 */
	public String getCurrentUserName(Context context) {
		return context.getSharedPreferences(LOGIN_PREF, Context.MODE_PRIVATE)
				.getString(KEY_CURRENT_NAME, "");
	}

	public void setCurrentUserName(Context context, String userName) {
		context.getSharedPreferences(LOGIN_PREF, Context.MODE_PRIVATE).edit()
				.putString(KEY_CURRENT_NAME, userName).commit();
	}

	/**
	 * False until setUserLoginSucceed(true) has been committed.
	 */
	public boolean getUserLoginSucceed(Context context) {
		return context.getSharedPreferences(LOGIN_PREF, Context.MODE_PRIVATE)
				.getBoolean(KEY_LOGIN_SUCCEED, false);
	}

	public void setUserLoginSucceed(Context context, boolean succeed) {
		context.getSharedPreferences(LOGIN_PREF, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_LOGIN_SUCCEED, succeed).commit();
	}

	// 读出 prefName 中帐号 userName 的记录
	public UserInfoStore getUserInfo(Context context, String prefName, String userName) {
		// Builds a new object rather than filling this one, so the caller's instance, including
		// the singleton, is left as it was.
		SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		UserInfoStore info = new UserInfoStore();
		info.mUserId = sp.getInt(userName + KEY_ID, 0);
		info.mUserAcnt = sp.getString(userName + KEY_ACNT, "");
		info.mUserPhonel = sp.getString(userName + KEY_PHONE, "");
		info.mUserEmail = sp.getString(userName + KEY_EMAIL, "");
		info.mUserGender = sp.getString(userName + KEY_GENDER, "");
		info.mUserBirthday = sp.getString(userName + KEY_BIRTHDAY, "");
		info.mUserHeight = sp.getInt(userName + KEY_HEIGHT, 0);
		info.mUserWeight = sp.getInt(userName + KEY_WEIGHT, 0);
		info.mUserSportCustom = sp.getString(userName + KEY_SPORT, "");
		info.mUserDiseaseHistory = sp.getString(userName + KEY_DISEASE, "");
		info.mUserLevel = sp.getInt(userName + KEY_LEVEL, 0);
		info.mUserHeadIconPath = sp.getString(userName + KEY_HEAD_ICON, "");
		return info;
	}

	// 把这份记录写入 prefName 中帐号 userName 之下
	public void infoStore(Context context, String prefName, String userName) {
		// All twelve fields go through one editor and one commit, so the record is replaced as a
		// whole. Saving an object that has only its height set also overwrites the stored email
		// with an empty string.
		context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
				.putInt(userName + KEY_ID, mUserId)
				.putString(userName + KEY_ACNT, mUserAcnt)
				.putString(userName + KEY_PHONE, mUserPhonel)
				.putString(userName + KEY_EMAIL, mUserEmail)
				.putString(userName + KEY_GENDER, mUserGender)
				.putString(userName + KEY_BIRTHDAY, mUserBirthday)
				.putInt(userName + KEY_HEIGHT, mUserHeight)
				.putInt(userName + KEY_WEIGHT, mUserWeight)
				.putString(userName + KEY_SPORT, mUserSportCustom)
				.putString(userName + KEY_DISEASE, mUserDiseaseHistory)
				.putInt(userName + KEY_LEVEL, mUserLevel)
				.putString(userName + KEY_HEAD_ICON, mUserHeadIconPath)
				.commit();
	}

	public int getUserId() {
		return mUserId;
	}

	public void setUserId(int userId) {
		mUserId = userId;
	}

	public String getUserAcnt() {
		return mUserAcnt;
	}

	public void setUserAcnt(String userAcnt) {
		mUserAcnt = userAcnt;
	}

	public String getUserPhonel() {
		return mUserPhonel;
	}

	public void setUserPhonel(String userPhonel) {
		mUserPhonel = userPhonel;
	}

	public String getUserEmail() {
		return mUserEmail;
	}

	public void setUserEmail(String userEmail) {
		mUserEmail = userEmail;
	}

	public String getUserGender() {
		return mUserGender;
	}

	public void setUserGender(String userGender) {
		mUserGender = userGender;
	}

	public String getUserBirthday() {
		return mUserBirthday;
	}

	public void setUserBirthday(String userBirthday) {
		mUserBirthday = userBirthday;
	}

	public int getUserHeight() {
		return mUserHeight;
	}

	public void setUserHeight(int userHeight) {
		mUserHeight = userHeight;
	}

	public int getUserWeight() {
		return mUserWeight;
	}

	public void setUserWeight(int userWeight) {
		mUserWeight = userWeight;
	}

	public String getUserSportCustom() {
		return mUserSportCustom;
	}

	public void setUserSportCustom(String userSport) {
		mUserSportCustom = userSport;
	}

	public String getUserDiseaseHistory() {
		return mUserDiseaseHistory;
	}

	public void setUserDiseaseHistory(String diseaseHistory) {
		mUserDiseaseHistory = diseaseHistory;
	}

	public int getUserLevel() {
		return mUserLevel;
	}

	public void setUserLevel(int userLevel) {
		mUserLevel = userLevel;
	}

	public String getUserHeadIconPath() {
		return mUserHeadIconPath;
	}
}
