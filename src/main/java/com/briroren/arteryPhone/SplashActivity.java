/*
 * Start screen that routes the user. On a normal start it opens the EULA, the standby page or
 * sign-in, depending on the app's EULA flag and the stored login state, and finishes itself.
 * Started with FMTAG_ISALIVE, it instead logs in again with the saved session's name and password.
 * It then waits for the login callbacks, which either save the session or send the user to
 * sign-in.
 */
package com.briroren.arteryPhone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.briroren.arteryPhone.ServiceUtility.PhoneServiceUtility;
import com.briroren.arteryPhone.generic.service.SocialServiceCallbackIfc;
import com.briroren.arteryPhone.signIn.ArterySignInMainActivity;
import com.briroren.arteryPhone.signIn.UserVerifySession;
import com.briroren.arteryPhone.userInfoManage.UserInfoStore;
import com.briroren.phone.R;


/**
 * 启动页：首次运行进入引导页（EulaActivity），已登录进入主页，否则进入登录页。
 * 带 FMTAG_ISALIVE 启动时，用保存的账号重新登录以更新会话，然后关闭。
 */
public class SplashActivity extends Activity implements SocialServiceCallbackIfc {
	private UserVerifySession mSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		if (getIntent().getBooleanExtra(FragmentActivityBase.FMTAG_ISALIVE, false)) {
			mSession = UserVerifySession.create();
			mSession.sessionLoad(this);
			PhoneServiceUtility service = new PhoneServiceUtility(this);
			service.setCallback(this);
			service.login(mSession.getUserLoginName(), mSession.getUserLoginPwd());
			return;
		}
		if (!((ArteyApp) getApplication()).getEulaShowed()) {
			goTo(EulaActivity.class);
		} else if (UserInfoStore.getInstance().getUserLoginSucceed(this)) {
			goTo(StandbyActivity.class);
		} else {
			goTo(ArterySignInMainActivity.class);
		}
	}

	private void goTo(Class<?> cls) {
		startActivity(new Intent(this, cls));
		// Finishing keeps the splash out of the back stack.
		finish();
	}

	@Override
	public void onLogin(Object object) {
		// The callbacks touch the activity, so their work is moved onto the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// 记下新的登录时间，会话重新计时
				mSession.sessionSave(SplashActivity.this, mSession.getUserLoginName(),
						mSession.getUserLoginPwd());
				finish();
			}
		});
	}

	@Override
	public void onLoginFailed(Exception e) {
		// 保存的账号无法登录：回到登录页
		runOnUiThread(new Runnable() {
			public void run() {
				goTo(ArterySignInMainActivity.class);
			}
		});
	}
}
