/*
 * Checks the launch path. SplashActivity always finishes and starts EulaActivity,
 * ArterySignInMainActivity or StandbyActivity, chosen by the static ArteyApp.hasShowedEula flag
 * and the stored login flag. It also checks that the manifest wires ArteyApp and
 * AlarmClockReceiver, and that a destroyed screen leaves the app's screen stack. Finally, it
 * checks that a screen resumed from the background three hours after login sends the app through
 * SplashActivity to log in again.
 */
package com.briroren.arteryPhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.briroren.arteryPhone.alarmClock.service.AlarmClockReceiver;
import com.briroren.arteryPhone.signIn.ArterySignInMainActivity;
import com.briroren.arteryPhone.signIn.UserVerifySession;
import com.briroren.arteryPhone.userInfoManage.UserInfoStore;
import com.briroren.phone.R;
import com.briroren.stubserver.HealthServiceServer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * Sets up a splash screen, requires that it is already finishing, and returns the class name
	 * of the screen it started.
	 */
	private static String launch() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	/** First run, the launcher opens the two-page EULA pager, whose button opens sign-in. */
	@Test
	public void firstRunShowsEulaWhoseButtonOpensSignIn() {
		// hasShowedEula is static and outlives a single test, so each test sets it first rather
		// than relying on test order.
		ArteyApp.hasShowedEula = false;
		assertEquals(EulaActivity.class.getName(), launch());

		ActivityController<EulaActivity> screen = Robolectric.buildActivity(EulaActivity.class).setup();
		EulaActivity eula = screen.get();
		ViewPager pager = (ViewPager) eula.findViewById(R.id.whatsnew_viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		// The button is clicked on the second page, after idling lets the page change settle.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		eula.findViewById(R.id.user_input_btn).performClick();

		assertTrue(ArteyApp.hasShowedEula);
		Intent next = shadowOf(eula).getNextStartedActivity();
		assertEquals(ArterySignInMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(eula.isFinishing());
		// the finished screen, once destroyed, is no longer held by the app's screen stack
		List<?> stack = ReflectionHelpers.getField(((ArteyApp) eula.getApplication()).getActivityManager(), "activityStack");
		assertTrue(stack.contains(eula));
		screen.pause().stop().destroy();
		assertFalse(stack.contains(eula));
	}

	/** The manifest makes ArteyApp the application (its screen stack ready) and registers AlarmClockReceiver. */
	@Test
	public void manifestRegistersApplicationAndReceiver() throws Exception {
		ArteyApp app = (ArteyApp) RuntimeEnvironment.getApplication();
		assertNotNull(app.getActivityManager());
		assertNotNull(app.getPackageManager().getReceiverInfo(new ComponentName(app, AlarmClockReceiver.class), 0));
	}

	/** Once the EULA was shown in this process: sign-in, or home when the user is signed in. */
	@Test
	public void laterLaunchGoesToSignInOrHome() {
		ArteyApp.hasShowedEula = true;
		assertEquals(ArterySignInMainActivity.class.getName(), launch());
		// Marking the login as succeeded switches the splash target from sign-in to
		// StandbyActivity.
		UserInfoStore.getInstance().setUserLoginSucceed(RuntimeEnvironment.getApplication(), true);
		assertEquals(StandbyActivity.class.getName(), launch());
	}

	/**
	 * Clears the running-process list so the app reads as being in the background, then cycles the
	 * screen through stop and restart back to resume.
	 */
	private static void backgroundAndResume(ActivityController<EulaActivity> screen) {
		ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
		shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
		screen.pause().stop().restart().start().resume();
	}

	/** A screen resumed from the background 3 h after the login renews the session. */
	@Test
	public void resumeAfterThreeHoursLogsInAgain() throws Exception {
		HealthServiceServer.start();
		HealthServiceServer.reset();
		HealthServiceServer.createAccount("renew", "pw1234");
		ArteyApp app = (ArteyApp) RuntimeEnvironment.getApplication();
		// The stale value is what a renewal must replace.
		app.setServiceSession("stale");
		UserVerifySession session = UserVerifySession.create();
		session.sessionSave(app, "renew", "pw1234");
		long loginTime = session.getServiceLoginTime(app);

		ActivityController<EulaActivity> screen = Robolectric.buildActivity(EulaActivity.class).setup();
		backgroundAndResume(screen);
		// Right after login, a resume starts nothing.
		assertNull(shadowOf(screen.get()).getNextStartedActivity());

		// the login was made 3 h ago
		loginTime -= Duration.ofHours(3).toMillis();
		// Moves the stored login_time three hours back, which is the value getServiceLoginTime
		// reads.
		app.getSharedPreferences("user_verify_session", 0).edit().putLong("login_time", loginTime).commit();
		backgroundAndResume(screen);
		Intent intent = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
		// The FMTAG_ISALIVE extra marks this splash as a renewal. When the login succeeds, it
		// finishes without starting another screen.
		assertTrue(intent.getBooleanExtra(FragmentActivityBase.FMTAG_ISALIVE, false));

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		// Waits up to 10000 ms for the splash to finish its login. A later login time and a
		// replaced session show that the renewal happened.
		MeasurementTest.waitFor(splash::isFinishing, 10000);
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(session.getServiceLoginTime(app) > loginTime);
		assertNotEquals("stale", app.getServiceSession());

		// the stored account no longer signs in: back to sign-in
		session.sessionSave(app, "renew", "wrong");
		splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		MeasurementTest.waitFor(splash::isFinishing, 10000);
		assertEquals(ArterySignInMainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
