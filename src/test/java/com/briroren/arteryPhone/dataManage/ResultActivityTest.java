/*
 * Checks the measurement result screen under Robolectric. It covers how the screen renders the
 * stored analysis on its rings, how it writes one ipta_result row per user per day, what its
 * failed-analysis dialog does, and how its history button lists saved rows. Each test first writes
 * the analysis into the AnalysisResult preferences with storeAnalysis, then launches the screen
 * with open, which passes either a wave or the failure flag. Views, today's rows from todayRows,
 * or the started activities are then inspected. The signedIn setup stores a profile, the current
 * user name and a session, so the screen has a user to show and save under.
 */
package com.briroren.arteryPhone.dataManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briroren.arteryPhone.HistoryActivity;
import com.briroren.arteryPhone.MainActivity;
import com.briroren.arteryPhone.StandbyActivity;
import com.briroren.arteryPhone.UserResultSQLiteHelper;
import com.briroren.arteryPhone.generic.ui.MyProgressbar;
import com.briroren.arteryPhone.signIn.UserVerifySession;
import com.briroren.arteryPhone.userInfoManage.UserInfoStore;
import com.briroren.phone.R;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

	private Context context;

	@Before
	public void signedIn() {
		context = RuntimeEnvironment.getApplication();
		UserInfoStore info = new UserInfoStore();
		info.setUserAcnt("zhangsan");
		// With the men gender string the saved row's sex reads "male"; the second profile sets no
		// gender and its row reads "female".
		info.setUserGender(context.getString(R.string.gender_select_men_text));
		info.setUserBirthday("1980-05-01");
		info.setUserHeight(172);
		info.infoStore(context, "admin_info_pref", "zhangsan");
		UserInfoStore.getInstance().setCurrentUserName(context, "zhangsan");
		UserVerifySession.create().sessionSave(context, "zhangsan", "123456");
	}

	/** 与MainActivity.initResultData相同：评估结果存入"AnalysisResult" */
	private void storeAnalysis(int hr, float si, float ri, float sdnn, float hf, float lfhf, float dbp, float sbp) {
		ResultReference ref = new ResultReference();
		// Levels and colours come from ResultReference instead of being hard-coded, so the stored
		// values match what it derives for these inputs.
		ref.update(45, true, hr, si, ri, sdnn, hf, lfhf);
		// LF is stored as 100 − hf, TP is fixed at 1200, and hr_state is 1 below 90 bpm, else 2.
		// commit writes synchronously, so the screen reads these values when it is created.
		context.getSharedPreferences("AnalysisResult", Context.MODE_PRIVATE).edit()
				.putInt("analysis_hr", hr).putFloat("analysis_si", si).putFloat("analysis_ri", ri)
				.putFloat("analysis_sdnn", sdnn).putFloat("analysis_tp", 1200f).putFloat("analysis_hf", hf)
				.putFloat("analysis_lf", 100 - hf).putFloat("analysis_lfhf", lfhf)
				.putInt("blood_level", ref.xueguan_level()).putInt("blood_level_color", ref.xueguan_color())
				.putInt("fatigue_level", ref.pilao_level()).putInt("fatigue_level_color", ref.pilao_color())
				.putInt("hr_color", ref.hr_color()).putInt("hr_state", hr < 90 ? 1 : 2)
				.putFloat("DBP", dbp).putFloat("SBP", sbp).commit();
	}

	/** 与MainActivity.intentToResultActivity相同的Intent */
	private ResultActivity open(boolean failed) {
		double[] wave = new double[120];
		for (int i = 0; i < wave.length; i++)
			wave[i] = 255 - 120 * Math.sin(Math.PI * i / wave.length);
		Bundle bundle = new Bundle();
		bundle.putSerializable("singlewavedata", failed ? null : wave);
		bundle.putBoolean("Tag_analysis_failed", failed);
		Intent intent = new Intent(context, ResultActivity.class).putExtras(bundle);
		ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		// Runs the work the screen posts while opening, including its database save, before the
		// caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private Cursor todayRows() {
		SQLiteDatabase db = new UserResultSQLiteHelper(context).getReadableDatabase();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Column order is hr, si, sex, age, which the getInt/getString indexes in the tests rely
		// on.
		return db.query("ipta_result", new String[] { "hr", "si", "sex", "age" }, "date_time=?",
				new String[] { today }, null, null, null);
	}

	@Test
	public void resultShowsRingsAndKeepsOneRowADay() {
		storeAnalysis(72, 9.5f, 65f, 32f, 50f, 1.2f, 78.6f, 121.2f);
		ResultActivity activity = open(false);

		MyProgressbar pilao = (MyProgressbar) activity.findViewById(R.id.progressBarPilao);
		assertEquals("1级", text(pilao, 1));
		assertEquals("精力充沛", text(pilao, 2));
		MyProgressbar xueguan = (MyProgressbar) activity.findViewById(R.id.progressBarXueguan);
		assertEquals("1级", text(xueguan, 1));
		assertEquals("血管状况良好", text(xueguan, 2));
		MyProgressbar hr = (MyProgressbar) activity.findViewById(R.id.progressBarHr);
		assertEquals("72 bpm", text(hr, 1));
		assertEquals("心率正常", text(hr, 2));
		// 78.6 is shown as 78 and 121.2 as 121, so the fraction is dropped rather than rounded.
		assertEquals("78±10mmHg", text((MyProgressbar) activity.findViewById(R.id.progressBar_dbp), 1));
		assertEquals("121±10mmHg", text((MyProgressbar) activity.findViewById(R.id.progressBar_sbp), 1));
		assertEquals("舒张压：78±10", ((TextView) activity.findViewById(R.id.dbp_value)).getText().toString());
		assertEquals("收缩压：121±10", ((TextView) activity.findViewById(R.id.sbp_value)).getText().toString());
		assertEquals("zhangsan", ((TextView) activity.findViewById(R.id.win_title)).getText().toString());

		Cursor c = todayRows();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(72, c.getInt(0));
		assertEquals("male", c.getString(2));
		c.close();

		// 当天第二次测量：更新该行而不是新增
		storeAnalysis(95, 13f, 85f, 12f, 15f, 3.5f, 82f, 130f);
		activity = open(false);
		assertEquals("7级", text((MyProgressbar) activity.findViewById(R.id.progressBarPilao), 1));
		assertEquals("95 bpm", text((MyProgressbar) activity.findViewById(R.id.progressBarHr), 1));
		assertEquals("心率过速", text((MyProgressbar) activity.findViewById(R.id.progressBarHr), 2));
		c = todayRows();
		// A second measurement by the same user on the same day rewrites that row, so the count
		// stays 1 while hr and si change to the new values.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(95, c.getInt(0));
		assertEquals(13f, c.getFloat(1), 0.001);
		c.close();

		// 同一天另一位用户测量：另起一行，不覆盖前一位用户的结果
		UserInfoStore other = new UserInfoStore();
		other.setUserAcnt("lisi");
		other.infoStore(context, "admin_info_pref", "lisi");
		UserInfoStore.getInstance().setCurrentUserName(context, "lisi");
		storeAnalysis(66, 9.5f, 65f, 32f, 50f, 1.2f, 78.6f, 121.2f);
		open(false);
		c = todayRows();
		// A different current user on the same day gets a row of their own. The checks read rows
		// in the order the unordered query returns them: the first user's 95, then 66.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(95, c.getInt(0));
		c.moveToNext();
		assertEquals(66, c.getInt(0));
		assertEquals("female", c.getString(2));
		c.close();
	}

	@Test
	public void failedAnalysisDialogRetriesOrLeaves() {
		ResultActivity activity = open(true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		Cursor c = todayRows();
		// A failed analysis shows the dialog and saves no row.
		assertEquals(0, c.getCount());
		c.close();

		// 重新测量：回到MainActivity
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// 退出：回到待机界面后System.exit(0)
		open(true);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		SecurityManager old = System.getSecurityManager();
		final int[] exitStatus = { -1 };
		// Every other permission check passes, so restoring the old manager still works. checkExit
		// records the status and throws, so System.exit never ends the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit refused");
			}
		});
		try {
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} catch (RuntimeException refused) { // 被拒绝的System.exit
		} finally {
			System.setSecurityManager(old);
		}
		// exitStatus starts at −1, so 0 proves exit was requested with status 0 after the home
		// screen was started.
		assertEquals(0, exitStatus[0]);
		assertTrue(!dialog.isShowing());
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StandbyActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void historyFromResultListsNewestFirst() {
		UserResultSQLiteHelper helper = new UserResultSQLiteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		ResultValue rv = new ResultValue();
		rv.init("zhangsan", "2024-03-01", 43, "male", 172, 66, 9f, 60f, 40f, 1000f, 50f, 50f, 1f);
		db.insert("ipta_result", null, helper.createContentValues(rv));
		rv.init("zhangsan", "2025-07-15", 45, "male", 172, 58, 11f, 70f, 20f, 900f, 60f, 40f, 1.5f);
		db.insert("ipta_result", null, helper.createContentValues(rv));
		storeAnalysis(72, 9.5f, 65f, 32f, 50f, 1.2f, 78.6f, 121.2f);
		ResultActivity result = open(false);

		result.findViewById(R.id.historyButton).performClick();
		Intent next = shadowOf(result).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), next.getComponent().getClassName());
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, next).setup().get();
		ListView list = (ListView) history.findViewById(R.id.info_listview);
		ListAdapter adapter = list.getAdapter();
		// The two inserted rows plus today's row from opening the screen, listed newest date
		// first.
		assertEquals(3, adapter.getCount());
		String[] dates = { new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "2025-07-15", "2024-03-01" };
		for (int i = 0; i < dates.length; i++) {
			View row = adapter.getView(i, null, list);
			assertEquals(dates[i], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		}
		View row = adapter.getView(1, null, list);
		// In the detail line, SI, RI and SDNN use one decimal and LF/HF uses two, so 1.5 appears
		// as 1.50.
		assertEquals("心率 58 bpm  SI 11.0  RI 70.0  SDNN 20.0  LF/HF 1.50",
				((TextView) row.findViewById(android.R.id.text2)).getText().toString());
	}

	/** the ring's line of text, as it draws it */
	private static String text(MyProgressbar ring, int line) {
		// Reads the ring's private valText1 (value) or valText2 (description) field by reflection,
		// since the ring draws its text instead of holding it in views.
		return ReflectionHelpers.getField(ring, "valText" + line);
	}
}
