/*
 * Request interface to the health server; each call only starts work, and its result arrives on
 * the SocialServiceCallbackIfc given to setCallback. Callers in this code set the callback before
 * starting any request.
 */
package com.briroren.arteryPhone.generic.service;

import java.util.List;

/**
 * 健康服务器的调用接口，结果经 SocialServiceCallbackIfc 回调。
 * 返回 int 的方法：100 参数无效，101 已开始请求。
 */
public interface SocialServiceIfc {

	// 注册与重置密码时提交的帐号（手机号或邮箱）和密码
	class RegistInfo {
		public String mUserAcnt;
		public String mUserPWD;
	}

	void setCallback(SocialServiceCallbackIfc callback);

	int login(String userName, String userPwd);

	void logOut();

	void getUserInfo();

	int checkEmail(String userEmail);

	int checkAcnt(String userAcnt);

	int checkPhonel(String userPhonel);

	int userRegist(RegistInfo userInfo, boolean isUsedEmail, String phoneCode);

	int fullUserInfo(int userId, String userName);

	int fileUpload(String filePath, String userName);

	void test();

	int saveUserYylbAnswer(List<String> answerList);

	int saveUserGllbAnswer(List<String> answerList);

	int activateEquipment(String serialNumber);

	int getActivatedEquipment();

	int resetPwd(RegistInfo info, String phoneCode);

	int getDetectDataStatistics(String time);
}
