/*
 * Drives UserInfoEditActivity the way a user would. Clicking a row of its six-row list opens a
 * PopupWindow, the wheels in it are dragged with synthetic touch events, and OK is pressed. The
 * test then idles the main looper so that posted updates land before it reads the row text, the
 * stored UserInfoStore record or the stub server's user. The first test seeds the record locally.
 * The second signs in against HealthServiceServer, so edits are sent there and must come back
 * after a fresh sign-in.
 */
package com.briroren.arteryPhone.userInfoManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briroren.arteryPhone.MeasurementTest;
import com.briroren.arteryPhone.signIn.ArterySignInMainActivityTest;
import com.briroren.arteryPhone.wheel.widget.WheelView;
import com.briroren.phone.R;
import com.briroren.stubserver.HealthServiceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoEditActivityTest {

	private static final String ACNT = "profileuser";

	private static String info(ListView list, int row) {
		// populateItems creates the child views so that getChildAt(row) can be read. The child
		// index equals the adapter position because the list is never scrolled.
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(row).findViewById(R.id.userinfo_listview_item_info)).getText().toString();
	}

	private static PopupWindow open(ListView list, int row) {
		list.performItemClick(list.getChildAt(row), row, row);
		// The popup is found through the application shadow, as the latest one shown, rather than
		// through the activity.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	/** Drags a wheel by a number of items (positive: towards later values), as a finger does. */
	private static void scroll(WheelView wheel, int items) {
		// Each item is taken as 36 dp, so at a density of 1.5 a drag of 10 items moves 540 px.
		// Dragging upwards (negative y) brings later values into place.
		float itemHeight = 36 * wheel.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, -items * itemHeight, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, -items * itemHeight, 0));
	}

	/** A height and a birthday are stored and shown after message 1001; 02-30 is refused. */
	@Test
	public void editHeightAndBirthday() {
		Application app = RuntimeEnvironment.getApplication();
		UserInfoStore store = UserInfoStore.getInstance();
		UserInfoStore record = store.getUserInfo(app, "admin_info_pref", ACNT);
		record.setUserAcnt(ACNT);
		record.setUserGender(app.getString(R.string.gender_select_men_text));
		record.setUserBirthday("1980-01-01");
		record.setUserHeight(170);
		// The record is stored under the preference name and account that are then made the
		// signed-in current user. This happens before the activity is built and reads them.
		record.infoStore(app, "admin_info_pref", ACNT);
		store.setCurrentUserName(app, ACNT);
		store.setUserLoginSucceed(app, true);

		UserInfoEditActivity activity = Robolectric.buildActivity(UserInfoEditActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.userinfo_edit_listview);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("男", info(list, 0));
		assertEquals("170厘米", info(list, 2));

		PopupWindow height = open(list, 2);
		View content = height.getContentView();
		// Ten steps from 170 give 180, at one centimetre per item.
		scroll((WheelView) content.findViewById(R.id.wheelview_select_item_1), 10);
		content.findViewById(R.id.edit_popupwindow_ok_btn).performClick();
		assertFalse(height.isShowing());
		// The row text changes only after queued main-thread work has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("180厘米", info(list, 2));
		assertEquals(180, store.getUserInfo(app, "admin_info_pref", ACNT).getUserHeight());

		// the wheels start at 1985-01-01
		PopupWindow birthday = open(list, 1);
		content = birthday.getContentView();
		// One step on the month wheel gives February. Twenty-nine steps on the day wheel from 01
		// give 30, so 1985-02-30 is picked. It is refused with a toast, the popup stays open and
		// the stored date is unchanged.
		scroll((WheelView) content.findViewById(R.id.wheelview_select_item_2), 1);
		WheelView date = (WheelView) content.findViewById(R.id.wheelview_select_item_3);
		scroll(date, 29);
		content.findViewById(R.id.edit_popupwindow_ok_btn).performClick();
		assertEquals(app.getString(R.string.userinfo_date_error), ShadowToast.getTextOfLatestToast());
		assertTrue(birthday.isShowing());
		assertEquals("1980-01-01", store.getUserInfo(app, "admin_info_pref", ACNT).getUserBirthday());

		// Fifteen steps back from 30 give 15, so 1985-02-15 is valid and gets saved.
		scroll(date, -15);
		content.findViewById(R.id.edit_popupwindow_ok_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1985-02-15", info(list, 1));
		assertEquals("1985-02-15", store.getUserInfo(app, "admin_info_pref", ACNT).getUserBirthday());
	}

	/** Edits of an account with no sex on the server reach the server and are listed after a new sign-in. */
	@Test
	public void editsReachTheServerAndSurviveSignIn() throws Exception {
		String phone = "13800000012";
		// reset() drops all accounts, so the all-digit name gets a fresh account with a phone and
		// no sex field.
		HealthServiceServer.start();
		HealthServiceServer.reset();
		HealthServiceServer.createAccount(phone, "secret");
		ArterySignInMainActivityTest.signIn(phone, "secret");

		UserInfoEditActivity activity = Robolectric.buildActivity(UserInfoEditActivity.class).setup().get();
		assertNull(activity.getActionBar()); // the layout draws its own title bar
		ListView list = (ListView) activity.findViewById(R.id.userinfo_edit_listview);
		PopupWindow height = open(list, 2);
		scroll((WheelView) height.getContentView().findViewById(R.id.wheelview_select_item_1), 10);
		height.getContentView().findViewById(R.id.edit_popupwindow_ok_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing row 4's second item sets the exercise value that the server stores as "1".
		open(list, 4).getContentView().findViewById(R.id.select_item_layout_2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String cm = info(list, 2);
		assertEquals(activity.getString(R.string.edit_sport_item_1), info(list, 4));
		// The server is updated asynchronously, so the test polls for up to 5000 ms.
		MeasurementTest.waitFor(() -> "1".equals(HealthServiceServer.user(phone).get("user.exercise")), 5000);
		assertEquals(cm, HealthServiceServer.user(phone).get("user.height") + "厘米");

		ArterySignInMainActivityTest.signIn(phone, "secret");
		// A new activity after the second sign-in must show what came back from the server.
		list = (ListView) Robolectric.buildActivity(UserInfoEditActivity.class).setup().get()
				.findViewById(R.id.userinfo_edit_listview);
		assertEquals(cm, info(list, 2));
		assertEquals(activity.getString(R.string.edit_sport_item_1), info(list, 4));
		// Row 5 was never edited, so it stays empty.
		assertEquals("", info(list, 5));
	}
}
