package com.briroren.arteryPhone.generic.service;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SocialServiceIfc 的回调，在请求线程上调用（更新界面须自行切回主线程）。
 */
public interface SocialServiceCallbackIfc {

	void onLogin(Object object);

	void onLoginFailed(Exception e);

	void onLogout();

	void onLogoutFailed(Exception e);

	void onCheckAcnt(Boolean isExist, String msg);

	void onCheckAcntFailed(Exception e);

	void onCheckEmail(Boolean isExist, String msg);

	void onCheckEmailFailed(Exception e);

	void onCheckPhonel(Boolean isExist, String msg);

	void onCheckPhonelFailed(Exception e);

	void onUserRegist(Object object);

	void onUserRegistFailed(Exception e);

	void onGetAccountInfo(Object obj);

	void onGetAccountInfoFailed(Exception e);

	void onExceptionFailed(int errorCode);

	void onFileUploadFailed(Exception e);

	void onFileUpload(String mFilePath);

	void onFullUserInfo();

	void onFullUserInfoFailed(Exception e);

	void onSaveUserGllbAnswer();

	void onSaveUserGllbAnswerFailed(Exception e);

	void onSendPhoneCode();

	void onSendPhoneCodeFailed(Exception e);

	void onAddFamilyMember(JSONObject result);

	void onAddFamilyMemberFailed(Exception e);

	void onGetFamilys(JSONArray json);

	void onGetFamilysFailed(Exception e);

	void onRelieveOneFamily();

	void onRelieveOneFamilyFailed(Exception e);

	void onUpdateFamilyCall();

	void onUpdateFamilyCallFailed(Exception e);

	void onResetPassword(JSONObject result);

	void onResetPasswordFailed(Exception e);

	void onSaveGllbUserInfo();

	void onSaveGllbUserInfoFailed(Exception e);

	void onGetDetectDatas(JSONArray resultList);

	void onGetDetectDatasFailed(Exception e);

	void onGetDetectStatistics(JSONObject result);

	void onGetDetectStatisticsFailed(Exception e);

	void onActivateEquipment(JSONObject result);

	void onActivateEquipmentFailed(Exception e);

	void onGetActivatedEquipment(JSONArray result);

	void onGetActivatedEquipmentFailed(Exception e);
}
