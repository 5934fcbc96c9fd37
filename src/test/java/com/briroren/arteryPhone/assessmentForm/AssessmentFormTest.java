/*
 * Drives the depression and overwork questionnaires end to end under Robolectric against the stub
 * HealthServiceServer: sign in, open a form from the home screen, answer every page, check the
 * scored result screen, and check what the server stored. The helpers chain in that order.
 * signInToHome yields the home screen, started pulls the next matching launch intent, answerAll
 * walks the pager and returns the result screen's intent, and submit presses upload and waits for
 * a toast. The result helper builds the result screen straight from an intent, so score bands can
 * be checked without going through the forms.
 */
package com.briroren.arteryPhone.assessmentForm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroren.arteryPhone.MeasurementTest;
import com.briroren.arteryPhone.StandbyActivity;
import com.briroren.arteryPhone.signIn.ArterySignInMainActivity;
import com.briroren.phone.R;
import com.briroren.stubserver.HealthServiceServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AssessmentFormTest {

	private static final String NAME = "13800000001";

	/**
	 * Start and then reset, so each test sees a server holding only this one account; the account
	 * is created but never signed in here, which refusedSubmitShowsErrorDialog depends on to get a
	 * refused save.
	 */
	@Before
	public void setUp() {
		HealthServiceServer.start();
		HealthServiceServer.reset();
		HealthServiceServer.createAccount(NAME, "pw123456");
	}

	/** The next activity the screen started, skipping others (e.g. the session check's splash). */
	private static Intent started(Activity from, Class<?> cls) {
		Intent i;
		// Each call consumes the intents it reads, so screens skipped here are gone for later
		// calls; when the queue runs dry without a match the test fails with the class name.
		while ((i = shadowOf(from).getNextStartedActivity()) != null) {
			if (i.getComponent().getClassName().equals(cls.getName()))
				return i;
		}
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	/** Signs in through the sign-in screen and returns the home screen it opens. */
	private static StandbyActivity signInToHome() throws Exception {
		// setup() runs the full create/start/resume cycle, so the fields and button exist before
		// they are filled in and clicked.
		final ArterySignInMainActivity signIn = Robolectric.buildActivity(ArterySignInMainActivity.class).setup().get();
		((EditText) signIn.findViewById(R.id.user_name_login_edit)).setText(NAME);
		((EditText) signIn.findViewById(R.id.user_password_login_edit)).setText("pw123456");
		signIn.findViewById(R.id.user_login_btn).performClick();
		// Login completes asynchronously, so this waits for any started screen, and started then
		// skips past others until it reaches StandbyActivity.
		MeasurementTest.waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null, 10000);
		return Robolectric.buildActivity(StandbyActivity.class, started(signIn, StandbyActivity.class)).setup().get();
	}

	/** Answers every question with the given button ids (Next after each) and presses Submit. */
	private static Intent answerAll(Activity form, int pagerId, int nextId, int submitLayoutId, int submitId,
			int[] buttons) {
		ViewPager pager = (ViewPager) form.findViewById(pagerId);
		// The number of button ids must equal the pager's page count, so the form cannot be
		// submitted with questions left unanswered.
		assertEquals(buttons.length, pager.getAdapter().getCount());
		for (int q = 0; q < buttons.length; q++) {
			// This checks that each Next moves exactly one page; the looper idle below lets the
			// page change land before the next check.
			assertEquals(q, pager.getCurrentItem());
			form.findViewById(buttons[q]).performClick();
			form.findViewById(nextId).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The submit row is only checked after the last Next, so it must be visible once every
		// page has been answered.
		assertEquals(View.VISIBLE, form.findViewById(submitLayoutId).getVisibility());
		form.findViewById(submitId).performClick();
		return started(form, AssessmentFromResultActivity.class);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int icon(Activity a, int id) {
		// This compares drawables by the resource id Robolectric recorded when loading them,
		// because the drawable objects cannot be compared directly.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void submit(final AssessmentFromResultActivity result) throws Exception {
		result.findViewById(R.id.overwork_submit_answer_button).performClick();
		// The toast appears once the upload reply arrives, so callers read it only after this
		// returns.
		MeasurementTest.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
	}

	/**
	 * This builds the server's expected key/value form, for example topic "YYLB_" and answers "23"
	 * give {YYLB_1=2, YYLB_2=3}. Map equality ignores order, so the LinkedHashMap only keeps
	 * failures readable.
	 */
	private static Map<String, String> expected(String topic, String answers) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < answers.length(); i++)
			map.put(topic + (i + 1), answers.substring(i, i + 1));
		return map;
	}

	/** Home's second question button, 12 questions with back/next, result 18 (yellow), stored. */
	@Test
	public void dejectedFormFromHomeToServer() throws Exception {
		StandbyActivity home = signInToHome();
		home.findViewById(R.id.standy_question_item2_button).performClick();
		DejectedFromActivity form = Robolectric.buildActivity(DejectedFromActivity.class,
				started(home, DejectedFromActivity.class)).setup().get();
		assertEquals("最近两周，你是否感到心情低落、沮丧？", ((TextView) ((ViewGroup) ((ViewPager) form
				.findViewById(R.id.assessment_from_quesstion)).getChildAt(0)).findViewById(R.id.quession_text)).getText()
				.toString());

		// 答第一题后退回：答案撤销，仍可继续下一题
		form.findViewById(R.id.dejected_answer_button4).performClick();
		form.findViewById(R.id.next_pager_button).performClick();
		form.findViewById(R.id.last_pager_button).performClick();
		// Going back returns to page 0, which answerAll then asserts as its starting page.
		assertTrue(form.findViewById(R.id.next_pager_button).isEnabled());

		int[] b = new int[12];
		for (int q = 0; q < 12; q++)
			b[q] = q < 6 ? R.id.dejected_answer_button2 : R.id.dejected_answer_button3;
		AssessmentFromResultActivity result = Robolectric.buildActivity(AssessmentFromResultActivity.class,
				answerAll(form, R.id.assessment_from_quesstion, R.id.next_pager_button,
						R.id.submit_answer_button_layout, R.id.submit_answer_button, b)).setup().get();
		// Submitting hands off to the result screen and closes the form.
		assertTrue(form.isFinishing());

		assertEquals(View.VISIBLE, result.findViewById(R.id.dejected_result_show_layout).getVisibility());
		assertEquals("18分", text(result, R.id.dejected_own_result_count));
		assertEquals(result.getString(R.string.dejected_count_result_msg_item3), text(result, R.id.dejected_own_result_msg));
		assertEquals(R.drawable.yellow_dejected_icon, icon(result, R.id.dejected_own_image_item));

		submit(result);
		assertEquals("答案上传成功！", ShadowToast.getTextOfLatestToast());
		// The server stores the twelve digits under the yylb topic with YYLB_-prefixed, 1-based
		// keys.
		assertEquals(expected("YYLB_", "222222333333"), HealthServiceServer.answers(NAME, "yylb"));
	}

	/** The first time the info screen comes first; its info and the 13 answers reach the server. */
	@Test
	public void overworkFormWithInfoFromHomeToServer() throws Exception {
		StandbyActivity home = signInToHome();
		home.findViewById(R.id.standy_question_item1_button).performClick();
		Intent toForm = started(home, OverworkFromActivity.class);
		OverworkFromActivity first = Robolectric.buildActivity(OverworkFromActivity.class, toForm).setup().get();
		// On first use the form closes itself and opens the info screen instead, because the
		// shown-info flag is not yet set in its shared preferences.
		assertTrue(first.isFinishing());

		final UserAssessmentInfoEditActivity info = Robolectric.buildActivity(UserAssessmentInfoEditActivity.class,
				started(first, UserAssessmentInfoEditActivity.class)).setup().get();
		ViewGroup rows = (ViewGroup) info.findViewById(R.id.user_assessment_info_fragment);
		assertEquals(9, rows.getChildCount());
		rows.getChildAt(0).performClick(); // 行业：第三项
		// The third entry is index 2 here but is saved as "3" and shown as 信息技术, so the list index
		// is stored 1-based.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		rows.getChildAt(2).performClick(); // 年收入
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("12");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's positive button posts its update, so the looper must run before the row
		// text and the save reflect it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("所在行业：信息技术", ((TextView) rows.getChildAt(0)).getText().toString());

		info.findViewById(R.id.user_info_edit_ok_btn).performClick();
		MeasurementTest.waitFor(() -> info.isFinishing(), 10000);
		Map<String, String> saved = HealthServiceServer.assessmentInfo(NAME);
		assertEquals("3", saved.get("gllbUserInfo.industry"));
		assertEquals("12", saved.get("gllbUserInfo.annualPay"));
		// Rows left untouched, such as occupation, are left out of the saved info rather than sent
		// empty.
		assertFalse(saved.containsKey("gllbUserInfo.occupation"));
		assertTrue(info.getSharedPreferences(OverworkFromActivity.EXTAG_SHARED_KEY, Context.MODE_PRIVATE)
				.getBoolean(OverworkFromActivity.EXTAG_SHOWED_INFO_ACTIVITY, false));

		OverworkFromActivity form = Robolectric.buildActivity(OverworkFromActivity.class,
				started(info, OverworkFromActivity.class)).setup().get();
		// With the flag now set, the form opened by the info screen stays open and shows its first
		// question.
		assertFalse(form.isFinishing());
		TextView title = (TextView) ((ViewGroup) ((ViewPager) form.findViewById(R.id.overwork_from_quesstion))
				.getChildAt(0)).findViewById(R.id.quession_title_text);
		assertEquals(form.getString(R.string.overwork_form_quession_title_item1), title.getText().toString());

		// 个人：5×3 + 1×4 → 325/6 = 54（黄）；工作：6×1 + 末题反向 1 → 100/7 = 14（绿）
		int[] b = new int[13];
		for (int q = 0; q < 13; q++)
			b[q] = q < 5 ? R.id.overwork_answer_button3 : q == 5 ? R.id.overwork_answer_button4 : R.id.overwork_answer_button1;
		AssessmentFromResultActivity result = Robolectric.buildActivity(AssessmentFromResultActivity.class,
				answerAll(form, R.id.overwork_from_quesstion, R.id.overwork_next_pager_button,
						R.id.overwork_submit_answer_button_layout, R.id.overwork_submit_answer_button, b)).setup().get();
		assertEquals(View.VISIBLE, result.findViewById(R.id.overwork_result_show_layout).getVisibility());
		assertEquals("54分", text(result, R.id.overwork_own_result_count));
		assertEquals(R.drawable.yellow_overwork_icon, icon(result, R.id.overwork_own_image_item1));
		assertEquals("14分", text(result, R.id.overwork_work_result_count));
		assertEquals(R.drawable.green_overwork_icon, icon(result, R.id.overwork_own_image_item2));

		submit(result);
		assertEquals("答案上传成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(expected("GLLB_", "3333341111111"), HealthServiceServer.answers(NAME, "gllb"));
	}

	private static AssessmentFromResultActivity result(String from, String answers) {
		// String.split("") yields one single-character string per answer, and intent_from names
		// the form class, which selects the result layout.
		Intent intent = new Intent().putExtra("intent_from", from).putStringArrayListExtra("answer_intent_key",
				new ArrayList<String>(Arrays.asList(answers.split(""))));
		return Robolectric.buildActivity(AssessmentFromResultActivity.class, intent).setup().get();
	}

	/**
	 * Spends the score at up to 3 per question and writes points plus one. For example 8 gives
	 * 3,3,2,0… and so "443111111111"; 29 gives nine 4s, then 3, 1, 1.
	 */
	private static String dejectedAnswers(int score) {
		StringBuilder s = new StringBuilder();
		for (int q = 0; q < 12; q++) {
			int a = Math.min(3, score);
			score -= a;
			s.append(a + 1);
		}
		return s.toString();
	}

	/** Score bands at their edges (green, yellow, red: icons and messages). */
	@Test
	public void scoreBandsAtTheirEdges() {
		// 抑郁：≤8、9–14 绿，15–18 黄，19–28、≥29 红，五段说明
		int[][] dejected = {{8, 1, 0}, {9, 2, 0}, {14, 2, 0}, {15, 3, 1}, {18, 3, 1}, {19, 4, 2}, {28, 4, 2}, {29, 5, 2}};
		// Each dejected row is {score, message index, icon index}; index 0 of msgs is never used,
		// so indexes 1–5 map straight to the five messages.
		int[] msgs = {0, R.string.dejected_count_result_msg_item1, R.string.dejected_count_result_msg_item2,
				R.string.dejected_count_result_msg_item3, R.string.dejected_count_result_msg_item4,
				R.string.dejected_count_result_msg_item5};
		int[] dejectedIcons = {R.drawable.green_dejected_icon, R.drawable.yellow_dejected_icon, R.drawable.red_dejected_icon};
		for (int[] c : dejected) {
			AssessmentFromResultActivity a = result("DejectedFromActivity", dejectedAnswers(c[0]));
			assertEquals(c[0] + "分", text(a, R.id.dejected_own_result_count));
			assertEquals(a.getString(msgs[c[1]]), text(a, R.id.dejected_own_result_msg));
			assertEquals(dejectedIcons[c[2]], icon(a, R.id.dejected_own_image_item));
		}

		// 疲劳：个人 <50 绿、50–70 黄、>70 红；工作 <45、45–60、>60（分数以 25 为步长取平均，取最近的可达值）
		String[] answers = {"333332" + "3333335", "333333" + "3333334", "444443" + "4444435", "444444" + "4444445"};
		// Each answers[i] is six personal digits followed by seven work digits, and scores[i]
		// holds its {personal, work} pair. Each case is chosen so both scores fall in the same
		// band, so band[i] picks one icon for both.
		int[][] scores = {{45, 42}, {50, 46}, {70, 60}, {75, 64}};
		int[] icons = {R.drawable.green_overwork_icon, R.drawable.yellow_overwork_icon, R.drawable.red_overwork_icon};
		int[] own = {R.string.own_related_overwork_count_resultone_msg, R.string.own_related_overwork_count_resulttwo_msg,
				R.string.own_related_overwork_count_resulttwo_msg, R.string.own_related_overwork_count_resultthree_msg};
		int[] work = {R.string.work_related_overwork_count_resultone_msg, R.string.work_related_overwork_count_resulttwo_msg,
				R.string.work_related_overwork_count_resulttwo_msg, R.string.work_related_overwork_count_resultthree_msg};
		int[] band = {0, 1, 1, 2};
		for (int i = 0; i < answers.length; i++) {
			AssessmentFromResultActivity a = result("OverworkFromActivity", answers[i]);
			assertEquals(scores[i][0] + "分", text(a, R.id.overwork_own_result_count));
			assertEquals(a.getString(own[i]), text(a, R.id.overwork_own_result_msg));
			assertEquals(icons[band[i]], icon(a, R.id.overwork_own_image_item1));
			assertEquals(scores[i][1] + "分", text(a, R.id.overwork_work_result_count));
			assertEquals(a.getString(work[i]), text(a, R.id.overwork_work_result_msg));
			assertEquals(icons[band[i]], icon(a, R.id.overwork_own_image_item2));
		}
	}

	/** Refused saves (no session): the answers' and the info's error dialogs show the server's message. */
	@Test
	public void refusedSubmitShowsErrorDialog() throws Exception {
		// Nothing has signed in during this test, so the server refuses the save and its refusal
		// text reaches the dialog.
		AssessmentFromResultActivity a = result("DejectedFromActivity", "111111111111");
		submit(a);
		assertEquals("答案上传失败！", ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.error_answer_save_title), shadowOf(dialog).getTitle().toString());
		assertEquals("请先登录", shadowOf(dialog).getMessage().toString());
		assertTrue(HealthServiceServer.answers(NAME, "yylb").isEmpty());

		final UserAssessmentInfoEditActivity info = Robolectric.buildActivity(UserAssessmentInfoEditActivity.class)
				.setup().get();
		info.findViewById(R.id.user_info_edit_ok_btn).performClick();
		// The answers' error dialog is still the latest, so the wait also checks the title to be
		// sure it is the info screen's own dialog.
		MeasurementTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
						&& info.getString(R.string.error_userinfo_save_title).equals(
								shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000);
		assertFalse(info.isFinishing());
		// A refused info save leaves the shown-info flag unset and the screen open.
		assertFalse(info.getSharedPreferences(OverworkFromActivity.EXTAG_SHARED_KEY, Context.MODE_PRIVATE)
				.getBoolean(OverworkFromActivity.EXTAG_SHOWED_INFO_ACTIVITY, false));
	}
}
