/*
 * Plain holder for one family member's fields, filled directly by callers such as
 * FamilyListActivity.
 */
package com.briroren.arteryPhone.familyMember;

/**
 * 一个家庭成员：服务器上的编号、登录帐号（手机号）、密码、称呼，以及是否为默认成员。
 */
public class FamilyMemberInfo {
	public String memberId;
	public String mLoginAcnt;
	public String mLoginPassword;
	public String mNickname;
	public boolean mIsDefaultMember = false;
}
