/*
 * Exercises sign-in against the stub HealthServiceServer. The signIn helper types a name and
 * password, presses login and polls until a toast or a started screen appears. The test runs three
 * attempts in sequence on one app state: empty password, wrong password, then the correct one.
 * After the successful login it checks what was persisted: the login flag, the current user name,
 * the stored profile, the saved session and the service cookie held by the application.
 */
package com.briroren.arteryPhone.signIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.briroren.arteryPhone.ArteyApp;
import com.briroren.arteryPhone.StandbyActivity;
import com.briroren.arteryPhone.userInfoManage.UserInfoStore;
import com.briroren.phone.R;
import com.briroren.stubserver.HealthServiceServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArterySignInMainActivityTest {

	private static final String PHONE = "13800000001";
	private static final String PWD = "secret";

	@Before
	public void server() {
		HealthServiceServer.start();
		HealthServiceServer.reset();
	}

	/** Opens sign-in as EulaActivity does, types the two fields, presses login and waits for a toast or the next screen. */
	public static ArterySignInMainActivity signIn(String name, String pwd) throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		ArterySignInMainActivity activity = Robolectric.buildActivity(ArterySignInMainActivity.class,
				new Intent(app, ArterySignInMainActivity.class)).setup().get();
		((EditText) activity.findViewById(R.id.user_name_login_edit)).setText(name);
		((EditText) activity.findViewById(R.id.user_password_login_edit)).setText(pwd);
		while (shadowOf(activity).getNextStartedActivity() != null)
			; // the record of started screens is shared: drop earlier ones
		// Comparing against the count taken before the click tells a new toast from one left by an
		// earlier attempt.
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(R.id.user_login_btn).performClick();
		// Polls up to 500 times at 10 ms for a new toast or a started screen, idling the main
		// looper each pass so replies posted to it run. On timeout the activity is returned as is
		// for the caller's asserts.
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts
				&& shadowOf(activity).peekNextStartedActivity() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	/** An empty field and a wrong password say so and stay; the right one stores the login and opens home. */
	@Test
	public void signInStoresTheLoginOrSaysWhyNot() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		int id = HealthServiceServer.createAccount(PHONE, PWD);

		ArterySignInMainActivity activity = signIn(PHONE, "");
		// An empty password field gets the error_user_name_empty_msg toast and no screen is
		// started.
		assertEquals(app.getString(R.string.error_user_name_empty_msg), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).peekNextStartedActivity());

		activity = signIn(PHONE, "wrong");
		assertEquals(app.getString(R.string.error_user_login_faild_msg), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertFalse(activity.isFinishing());
		assertFalse(UserInfoStore.getInstance().getUserLoginSucceed(app));

		long before = System.currentTimeMillis();
		activity = signIn(PHONE, PWD);
		assertEquals(StandbyActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		UserInfoStore store = UserInfoStore.getInstance();
		assertTrue(store.getUserLoginSucceed(app));
		assertEquals(PHONE, store.getCurrentUserName(app));
		UserInfoStore info = store.getUserInfo(app, "admin_info_pref", PHONE);
		// The stored profile carries the id the server assigned in createAccount.
		assertEquals(id, info.getUserId());
		assertEquals(PHONE, info.getUserPhonel());
		assertEquals(1, info.getUserLevel());
		UserVerifySession session = UserVerifySession.create();
		session.sessionLoad(app);
		assertEquals(PHONE, session.getUserLoginName());
		assertEquals(PWD, session.getUserLoginPwd());
		// The saved login time is taken no earlier than just before this attempt.
		assertTrue(session.getServiceLoginTime(app) >= before);
		String cookie = ((ArteyApp) app).getServiceSession();
		assertTrue(cookie != null && !cookie.isEmpty());
	}
}
