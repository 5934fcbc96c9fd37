/*
 * Callback contract for the health server requests. Each request has a success method and a
 * matching Failed method, and all of them have empty default bodies. An activity therefore
 * overrides only the pair for the requests it starts, as UserAssessmentInfoEditActivity does for
 * onSaveGllbUserInfo and FamilyListActivity does for onGetFamilys. A result for a request whose
 * pair was not overridden is dropped without any error.
 */
package com.briroren.arteryPhone.generic.service;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SocialServiceIfc 的回调，在请求线程上调用（更新界面须自行切回主线程）。
 * 每个回调默认不做任何事，实现者只覆盖它关心的回调。
 */
public interface SocialServiceCallbackIfc {

	/**
	 * object is passed untyped; ArterySignInMainActivity casts it to the JSONObject holding the
	 * user profile.
	 */
	default void onLogin(Object object) {
	}

	default void onLoginFailed(Exception e) {
	}

	default void onLogout() {
	}

	default void onLogoutFailed(Exception e) {
	}

	default void onCheckAcnt(Boolean isExist, String msg) {
	}

	default void onCheckAcntFailed(Exception e) {
	}

	default void onCheckEmail(Boolean isExist, String msg) {
	}

	default void onCheckEmailFailed(Exception e) {
	}

	default void onCheckPhonel(Boolean isExist, String msg) {
	}

	default void onCheckPhonelFailed(Exception e) {
	}

	default void onUserRegist(Object object) {
	}

	default void onUserRegistFailed(Exception e) {
	}

	default void onGetAccountInfo(Object obj) {
	}

	default void onGetAccountInfoFailed(Exception e) {
	}

	/**
	 * Reports an integer error code instead of an exception, unlike the other failure callbacks.
	 */
	default void onExceptionFailed(int errorCode) {
	}

	default void onFileUploadFailed(Exception e) {
	}

	default void onFileUpload(String mFilePath) {
	}

	default void onFullUserInfo() {
	}

	default void onFullUserInfoFailed(Exception e) {
	}

	default void onSaveUserGllbAnswer() {
	}

	default void onSaveUserGllbAnswerFailed(Exception e) {
	}

	default void onSendPhoneCode() {
	}

	default void onSendPhoneCodeFailed(Exception e) {
	}

	default void onAddFamilyMember(JSONObject result) {
	}

	default void onAddFamilyMemberFailed(Exception e) {
	}

	default void onGetFamilys(JSONArray json) {
	}

	default void onGetFamilysFailed(Exception e) {
	}

	default void onRelieveOneFamily() {
	}

	default void onRelieveOneFamilyFailed(Exception e) {
	}

	default void onUpdateFamilyCall() {
	}

	default void onUpdateFamilyCallFailed(Exception e) {
	}

	default void onResetPassword(JSONObject result) {
	}

	default void onResetPasswordFailed(Exception e) {
	}

	default void onSaveGllbUserInfo() {
	}

	default void onSaveGllbUserInfoFailed(Exception e) {
	}

	default void onGetDetectDatas(JSONArray resultList) {
	}

	default void onGetDetectDatasFailed(Exception e) {
	}

	default void onGetDetectStatistics(JSONObject result) {
	}

	default void onGetDetectStatisticsFailed(Exception e) {
	}

	default void onActivateEquipment(JSONObject result) {
	}

	default void onActivateEquipmentFailed(Exception e) {
	}

	default void onGetActivatedEquipment(JSONArray result) {
	}

	default void onGetActivatedEquipmentFailed(Exception e) {
	}
}
