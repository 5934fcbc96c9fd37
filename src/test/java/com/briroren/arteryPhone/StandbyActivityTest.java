/*
 * Checks the home screen StandbyActivity, its side menu and the alarm clock settings for a
 * signed-in user. seedSignedInUser stores the user record, current user, login flag and session
 * credentials, and creates the same account on HealthServiceServer. Tests that need server figures
 * first log in over HTTP and upload measurements. The home screen's progress dialog must close
 * whether its figure request succeeds or fails. The alarm test reads the schedule back through
 * Robolectric's AlarmManager shadow.
 */
package com.briroren.arteryPhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroren.arteryPhone.ServiceUtility.PhoneServiceUtility;
import com.briroren.arteryPhone.alarmClock.DeskClockMainActivity;
import com.briroren.arteryPhone.alarmClock.service.AlarmClockReceiver;
import com.briroren.arteryPhone.generic.ui.ArteryProgressbarDialog;
import com.briroren.arteryPhone.signIn.UserVerifySession;
import com.briroren.arteryPhone.tech.upload.DetectData;
import com.briroren.arteryPhone.tech.upload.FileSave;
import com.briroren.arteryPhone.test.SampleDataBuffer;
import com.briroren.arteryPhone.userInfoManage.UserInfoEditActivity;
import com.briroren.arteryPhone.userInfoManage.UserInfoStore;
import com.briroren.phone.R;
import com.briroren.stubserver.HealthServiceServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.HttpCookie;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StandbyActivityTest {

	private static final String ACNT = "homeuser";
	private static final String PWD = "secret1";
	private Application app;

	/** The stored user record, current user and login, as sign-in stores them. */
	@Before
	public void seedSignedInUser() {
		app = RuntimeEnvironment.getApplication();
		UserInfoStore store = UserInfoStore.getInstance();
		UserInfoStore info = store.getUserInfo(app, "admin_info_pref", ACNT);
		info.setUserAcnt(ACNT);
		info.setUserLevel(2);
		info.setUserHeight(170);
		info.infoStore(app, "admin_info_pref", ACNT);
		// The current user and login flag make the home screen start as if after a real sign-in.
		store.setCurrentUserName(app, ACNT);
		store.setUserLoginSucceed(app, true);
		UserVerifySession.create().sessionSave(app, ACNT, PWD);
		HealthServiceServer.start();
		HealthServiceServer.reset();
		HealthServiceServer.createAccount(ACNT, PWD);
	}

	/** Logs in on the stand-in server and hands the session cookie to the app, as login does. */
	private void loginSession() throws Exception {
		// Posts the login form directly and copies each Set-Cookie value into the app's service
		// session. If several cookies come back, the last value remains.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.health-service.example/login/do_login.do").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("loginName=" + ACNT + "&password=" + PWD).getBytes(StandardCharsets.UTF_8));
		for (HttpCookie cookie : HttpCookie.parse(c.getHeaderField("Set-Cookie"))) {
			((ArteyApp) app).setServiceSession(cookie.getValue());
		}
		c.getInputStream().close();
	}

	/** A measurement as FileSave.save3 writes it, uploaded as the app uploads it. */
	private void upload(double hf) throws Exception {
		DetectData data = new DetectData();
		data.setBirthday(java.sql.Date.valueOf("1980-01-01"));
		data.setSex(1);
		data.setHeight(170);
		// Only the eleventh value, hf, changes between uploads; every other figure stays fixed.
		data.setAll(72, 60, 7.5, 830, 45, 12, 38, 1200, 300, 420, hf, 1.35);
		File dir = new File(app.getFilesDir(), "ipta");
		dir.mkdirs();
		new FileSave().save3(dir, null, data, new SampleDataBuffer(), new char[0], new double[0]);
		// Every file save3 wrote is uploaded and then deleted, so the directory is empty before
		// the next upload.
		for (File f : dir.listFiles()) {
			new PhoneServiceUtility(app).uploadFile(null, null, f.getPath());
			f.delete();
		}
	}

	private static void progressDialogCloses() throws InterruptedException {
		// The latest dialog must be the home screen's progress dialog. waitFor then allows up to
		// 10 s for it to hide.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ArteryProgressbarDialog);
		MeasurementTest.waitFor(() -> !dialog.isShowing(), 10000);
	}

	private static String text(StandbyActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Name, level and head icon, the banner, this month's figures from the server; the dialog closes. */
	@Test
	public void homeShowsUserAndMonthFigures() throws Exception {
		// The session must be in place before uploading, or the uploads and the figures would
		// fail.
		loginSession();
		// an abnormal then a normal measurement this month (hf out of band: fatigue level 3)
		upload(310);
		Thread.sleep(1100); // save3 names its file by the second
		upload(50);

		StandbyActivity activity = Robolectric.buildActivity(StandbyActivity.class).setup().get();
		progressDialogCloses();

		assertEquals(ACNT, text(activity, R.id.standby_user_acnt));
		assertEquals(activity.getString(R.string.standy_user_vip_level), text(activity, R.id.standy_vip_name));
		assertNotNull(((ImageView) activity.findViewById(R.id.user_head_icon)).getDrawable());
		// The banner pager reports Integer.MAX_VALUE pages.
		assertEquals(Integer.MAX_VALUE, ((ViewPager) activity
				.findViewById(R.id.viewpager_layout)).getAdapter().getCount());
		// Both uploads fall in this month and on the same day, which the month total of 2 and the
		// one-day run reflect.
		assertEquals("2 次", text(activity, R.id.this_month_text_laber));
		assertEquals("1 次", text(activity, R.id.this_count_text_laber));
		assertEquals("1 天", text(activity, R.id.this_continuous_text_laber));
		assertEquals("1 次/0 次", text(activity, R.id.this_test_text_laber));
		assertEquals(1, ShadowLog.getLogsForTag("PushManager").size()); // push initialised at home
	}

	/** Without a server session the figures fail; the progress dialog closes all the same. */
	@Test
	public void failedFiguresCloseTheDialog() throws Exception {
		// There is no loginSession here, so the app has no server session and the month label
		// stays empty.
		StandbyActivity activity = Robolectric.buildActivity(StandbyActivity.class).setup().get();
		progressDialogCloses();
		assertEquals("", text(activity, R.id.this_month_text_laber));
	}

	/** The home button opens the menu, its entries open their screens, back closes it, two backs leave. */
	@Test
	public void sideMenuOpensScreensAndBackCloses() {
		StandbyActivity activity = Robolectric.buildActivity(StandbyActivity.class).setup().get();
		View home = activity.findViewById(R.id.home_button);
		ViewGroup items = (ViewGroup) activity.getResideMenu().findViewById(R.id.layout_left_menu);
		View info = ((ViewGroup) activity.getResideMenu().findViewById(R.id.layout_info)).getChildAt(0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity>[] targets = new Class[] { UserInfoEditActivity.class, HelpActivity.class, DeskClockMainActivity.class };
		View[] entries = { info, items.getChildAt(0), items.getChildAt(1) };
		for (int i = 0; i < entries.length; i++) {
			// Each round opens the menu, which hides the home button, follows one entry, and
			// checks that back closes the menu without finishing.
			home.performClick();
			assertEquals(View.VISIBLE, activity.getResideMenu().getVisibility());
			assertEquals(View.GONE, home.getVisibility());
			entries[i].performClick();
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(targets[i].getName(), next.getComponent().getClassName());
			// The target screen is built from the started intent, so it must set up without error.
			Robolectric.buildActivity(targets[i], next).setup();

			KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			assertEquals(View.GONE, activity.getResideMenu().getVisibility());
			assertEquals(View.VISIBLE, home.getVisibility());
			assertFalse(activity.isFinishing());
		}

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With the menu closed, the first back only shows the logout toast, and the second back
		// finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(activity.getString(R.string.dialog_logout_title), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	/** The alarm settings screen keeps its time and on/off switch, and sets or cancels the daily alarm. */
	@Test
	public void alarmSettingsAreStored() {
		DeskClockMainActivity clock = Robolectric.buildActivity(DeskClockMainActivity.class).setup().get();
		// 07:00 is the time shown when no setting is stored yet.
		assertEquals("07:00", ((TextView) clock.findViewById(R.id.timeDisplay)).getText().toString());
		clock.findViewById(R.id.timeDisplay).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(6, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the picker's time callback before the switch is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		clock.findViewById(R.id.enable_alarm).performClick();

		// A fresh instance proves that the time and the switch come from storage, not from the
		// first instance's state.
		DeskClockMainActivity again = Robolectric.buildActivity(DeskClockMainActivity.class).setup().get();
		assertEquals("06:30", ((TextView) again.findViewById(R.id.timeDisplay)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.enable_alarm)).isChecked());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// The trigger must be the next 06:30 within one day from now, repeating daily, and aimed
		// at AlarmClockReceiver. For example, at 08:00 it is 06:30 tomorrow, and at 05:00 it is
		// 06:30 today.
		assertEquals(6 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis()
				&& alarm.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(AlarmClockReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// A second click turns the switch off, which must cancel the scheduled alarm.
		again.findViewById(R.id.enable_alarm).performClick();
		assertNull(alarms.getNextScheduledAlarm());
	}
}
