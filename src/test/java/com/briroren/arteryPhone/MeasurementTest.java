/*
 * Checks device activation on StandbyActivity and one full measurement through MainActivity, with
 * the FTDI classes fed from a sample file. Before each test, a fresh server account is created, a
 * local profile and session are stored, and the app logs in. plugIn names the sample file and the
 * serial, and unplug clears them. Tests drive the main looper by hand with idle and waitFor. They
 * read results from dialogs, toasts, started intents, SharedPreferences and the server's records.
 */
package com.briroren.arteryPhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;

import com.briroren.arteryPhone.ServiceUtility.PhoneServiceUtility;
import com.briroren.arteryPhone.dataManage.PulseWave;
import com.briroren.arteryPhone.dataManage.ResultActivity;
import com.briroren.arteryPhone.generic.ArrayConvert;
import com.briroren.arteryPhone.generic.service.SocialServiceCallbackIfc;
import com.briroren.arteryPhone.signIn.UserVerifySession;
import com.briroren.arteryPhone.test.SampleDataBuffer;
import com.briroren.arteryPhone.userInfoManage.UserInfoStore;
import com.briroren.phone.R;
import com.briroren.stubserver.HealthServiceServer;
import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 设备激活（StandbyActivity）与一次完整测量（MainActivity），FTDI 替身流出合成脉搏波。 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
	/**
	 * Account and password created on the server and stored locally by signIn; being public, they
	 * are open to other tests as well.
	 */
	public static final String LOGIN = "13800000001", PWD = "123456";
	private static final int FS = 250;
	private ArteyApp app;

	@Before
	public void signedIn() throws Exception {
		app = (ArteyApp) RuntimeEnvironment.getApplication();
		// The app's files go under a briroren folder on external storage, so storage is marked
		// mounted and the folder is created first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "briroren").mkdirs();
		// mFtDev is static, so a device opened in an earlier test would otherwise carry over into
		// this one.
		DeviceActivityBase.mFtDev = null;
		signIn(app);
	}

	/** 服务器上的帐号、本地的用户记录，并由应用自己的登录取得会话 */
	public static void signIn(ArteyApp app) throws InterruptedException {
		HealthServiceServer.start();
		// reset drops what earlier tests left on the server before the account is created again.
		HealthServiceServer.reset();
		HealthServiceServer.createAccount(LOGIN, PWD);
		UserInfoStore info = new UserInfoStore();
		info.setUserAcnt(LOGIN);
		info.setUserPhonel(LOGIN);
		// Gender is stored as displayed text, taken from the same resource the app shows.
		info.setUserGender(app.getString(R.string.gender_select_men_text));
		info.setUserBirthday("1980-05-01");
		info.setUserHeight(172);
		info.infoStore(app, "admin_info_pref", LOGIN);
		UserInfoStore.getInstance().setCurrentUserName(app, LOGIN);
		UserInfoStore.getInstance().setUserLoginSucceed(app, true);
		UserVerifySession.create().sessionSave(app, LOGIN, PWD);
		PhoneServiceUtility service = new PhoneServiceUtility(app);
		// A dynamic proxy serves as the callback and returns null from every method, so the login
		// is observed only through the session awaited below.
		service.setCallback((SocialServiceCallbackIfc) Proxy.newProxyInstance(MeasurementTest.class.getClassLoader(),
				new Class<?>[] { SocialServiceCallbackIfc.class }, (p, m, a) -> null));
		service.login(LOGIN, PWD);
		// waitFor idles the main looper while polling, so work posted there runs; the test fails
		// if no session appears within 5 s.
		waitFor(() -> app.getServiceSession() != null, 5000);
	}

	@After
	public void unplug() {
		// Clearing both properties leaves no device for the next test.
		System.clearProperty("ftdi.samples");
		System.clearProperty("ftdi.serial");
	}

	/** 设备的脉搏波：每拍脚点约200、收缩峰约50（脉搏使字节值下降），72次/分，呼吸调制节律 */
	public static byte[] pulseWave(int seconds) {
		byte[] out = new byte[seconds * FS];
		double onset = 0.1, next = onset + 60 / 72.0;
		for (int i = 0; i < out.length; i++) {
			double t = (double) i / FS;
			if (t >= next) {
				onset = next;
				// Same shape as LibcTest's wave, at 72 beats per minute with a 0.05 s swing at
				// 0.25 Hz. The samples are kept as plain signed bytes, so 200 is stored as -56.
				next = onset + 60 / 72.0 + 0.05 * Math.sin(2 * Math.PI * 0.25 * onset);
			}
			double tau = t - onset;
			double v = Math.exp(-Math.pow((tau - 0.15) / 0.05, 2)) + 0.6 * Math.exp(-Math.pow((tau - 0.40) / 0.07, 2));
			out[i] = (byte) Math.round(200 - 150 * v);
		}
		return out;
	}

	private static void plugIn(String serial, byte[] samples) throws Exception {
		File file = File.createTempFile("pulse", ".bin");
		// deleteOnExit removes the file only when the JVM ends, because the property points at it
		// for the rest of the test.
		file.deleteOnExit();
		Files.write(file.toPath(), samples);
		System.setProperty("ftdi.samples", file.getPath());
		System.setProperty("ftdi.serial", serial);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		// Polls every 20 ms, idling the looper before each sleep. 5000 ms allows up to 250 polls,
		// followed by one last idle and the final check.
		for (long t = 0; t < millis && !done.getAsBoolean(); t += 20) {
			idle();
			Thread.sleep(20);
		}
		idle();
		assertTrue(done.getAsBoolean());
	}

	/** 正在显示、标题为 title 的对话框（进度框除外），没有则为 null */
	private static AlertDialog dialog(String title) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches newest first, so the most recent matching dialog is returned. ProgressDialog is
		// excluded because it extends AlertDialog. String.valueOf turns a null title into text
		// instead of throwing.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
					&& title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		}
		return null;
	}

	private List<String> storedSerials() {
		SharedPreferences sp = app.getSharedPreferences(StandbyActivity.FMTAG_DEVICE_KEY, Context.MODE_PRIVATE);
		// Reads back the app's device list: a count, then one serial per index. Count 1, for
		// example, means a single serial stored under FMTAG_DEVICE_ID_KEY + 0.
		String[] serials = new String[sp.getInt(StandbyActivity.FMTAG_ACTIVATED_DEVICE, 0)];
		for (int i = 0; i < serials.length; i++)
			serials[i] = sp.getString(StandbyActivity.FMTAG_DEVICE_ID_KEY + i, null);
		return Arrays.asList(serials);
	}

	@Test
	public void unknownSerialIsActivatedThenKnownAndReplugChecksAgain() throws Exception {
		plugIn("FT-A1", pulseWave(2));
		StandbyActivity home = Robolectric.buildActivity(StandbyActivity.class).setup().get();
		idle();
		AlertDialog ask = dialog(app.getString(R.string.user_device_activited_question_title));
		assertNotNull(ask);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Activation has to reach the server and then the local preferences, so the test waits for
		// the stored serial rather than checking at once.
		waitFor(() -> storedSerials().contains("FT-A1"), 5000);
		assertEquals(Arrays.asList("FT-A1"), HealthServiceServer.serials(LOGIN));
		assertEquals(app.getString(R.string.user_device_activted_msg), ShadowToast.getTextOfLatestToast());

		// 已激活的设备：只提示，不再询问
		ShadowDialog.reset();
		ShadowToast.reset();
		Robolectric.buildActivity(StandbyActivity.class).setup();
		idle();
		assertNull(dialog(app.getString(R.string.user_device_activited_question_title)));
		assertEquals(app.getString(R.string.user_device_activted_msg), ShadowToast.getTextOfLatestToast());

		// 拔出后插上另一台未激活的设备：广播走同样的检查
		plugIn("FT-C3", pulseWave(2));
		// The detach and attach broadcasts are sent to the first home screen; the assertion
		// expects the new serial to bring back the activation question.
		home.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		idle();
		home.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		idle();
		assertNotNull(dialog(app.getString(R.string.user_device_activited_question_title)));
	}

	/** 首页打开之后才插上设备：插入广播重新查找设备并询问激活 */
	@Test
	public void deviceAttachedAfterHomeOpenedAsksToActivate() throws Exception {
		StandbyActivity home = Robolectric.buildActivity(StandbyActivity.class).setup().get();
		idle();
		plugIn("FT-D4", pulseWave(2));
		home.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		idle();
		assertNotNull(dialog(app.getString(R.string.user_device_activited_question_title)));
	}

	@Test
	public void refusedSerialAndMissingDeviceShowErrors() throws Exception {
		HealthServiceServer.createAccount("13900000002", PWD);
		// The serial already belongs to another account, so activation for LOGIN is expected to
		// fail, leaving nothing stored locally or on the server.
		HealthServiceServer.activateSerial("13900000002", "FT-B2");
		plugIn("FT-B2", pulseWave(2));
		Robolectric.buildActivity(StandbyActivity.class).setup();
		idle();
		dialog(app.getString(R.string.user_device_activited_question_title)).getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		String failed = app.getString(R.string.user_device_activited_error_title);
		waitFor(() -> dialog(failed) != null, 5000);
		assertTrue(storedSerials().isEmpty());
		assertTrue(HealthServiceServer.serials(LOGIN).isEmpty());

		// 没有设备时按开始测量：提示未连接设备，不进入测量
		unplug();
		StandbyActivity home = Robolectric.buildActivity(StandbyActivity.class).setup().get();
		home.findViewById(R.id.standy_before_meals_button).performClick();
		idle();
		assertNotNull(dialog(app.getString(R.string.user_device_is_alive_error_title)));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/** 开始按钮，需要时确认时间提醒，返回 MainActivity 的 Intent */
	private Intent pressStart(StandbyActivity home) {
		home.findViewById(R.id.standy_before_meals_button).performClick();
		idle();
		AlertDialog remind = dialog(app.getString(R.string.standby_remind_dialog_title));
		// The time reminder appears only sometimes, so it is confirmed only when it is showing.
		if (remind != null)
			remind.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** 把倒计时缩到最后一秒，等它结束并打开下一个界面 */
	private Intent finishCountdown(MainActivity main) throws InterruptedException {
		// peekNextStartedActivity checks for the next screen without consuming it, so
		// getNextStartedActivity can still return it afterwards.
		main.seconds = 1;
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void measurementFromStartButtonToResultWithUpload() throws Exception {
		int seconds = 30;
		plugIn("FT-M1", pulseWave(seconds));
		HealthServiceServer.activateSerial(LOGIN, "FT-M1");
		// The serial is recorded as activated both on the server and in the app's device list, so
		// the start button leads straight to measuring.
		app.getSharedPreferences(StandbyActivity.FMTAG_DEVICE_KEY, Context.MODE_PRIVATE).edit()
				.putInt(StandbyActivity.FMTAG_ACTIVATED_DEVICE, 1)
				.putString(StandbyActivity.FMTAG_DEVICE_ID_KEY + "0", "FT-M1").commit();
		StandbyActivity home = Robolectric.buildActivity(StandbyActivity.class).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, pressStart(home)).setup().get();

		// 设备按时钟出数：每步 400ms（100个采样，记录线程分 64 与 36 两次读出），等记录线程读空队列
		FT_Device device = DeviceActivityBase.mFtDev;
		// 30 s in 400 ms steps is 75 steps of 100 samples each at 250 Hz. After each clock
		// advance, the loop sleeps up to 500 ms for the device queue to empty.
		for (int t = 0; t < seconds * 1000; t += 400) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			for (int i = 0; i < 100 && device.getQueueStatus() > 0; i++)
				Thread.sleep(5);
		}
		Intent result = finishCountdown(main);
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		// The default of true makes this check fail when the extra is missing.
		assertFalse(result.getBooleanExtra("Tag_analysis_failed", true));
		assertTrue(((double[]) result.getSerializableExtra("singlewavedata")).length > 150);
		SharedPreferences analysis = app.getSharedPreferences("AnalysisResult", Context.MODE_PRIVATE);
		assertEquals(72, analysis.getInt("analysis_hr", 0), 2);
		assertEquals(60, analysis.getFloat("analysis_ri", 0), 6);

		// 原始数据 rawdata0.bin（头4字节为采样数）；.ipta 上传后被删除
		File dataDir = new File(Environment.getExternalStorageDirectory(), "briroren/data");
		waitFor(() -> HealthServiceServer.uploads(LOGIN).size() == 1
				&& dataDir.list((d, name) -> name.endsWith(".ipta")).length == 0
				&& new File(dataDir, "rawdata0.bin").exists(), 10000);
		Map<String, Object> upload = HealthServiceServer.uploads(LOGIN).get(0);
		assertEquals(72, ((Number) upload.get("hr")).doubleValue(), 2);
		byte[] raw = Files.readAllBytes(new File(dataDir, "rawdata0.bin").toPath());
		int count = ArrayConvert.byteToInt2(raw);
		// The count must exceed (30 − 4)·250 = 6500 and be at most 7500, and the file must hold
		// exactly that many bytes after the 4-byte count.
		assertTrue(count > (seconds - 4) * FS && count <= seconds * FS);
		assertEquals(count + 4, raw.length);
	}

	/** 应用里没有打开过的设备：onCreate 按序号打开的端口被记下，onStart 沿用它而不再打开一次 */
	@Test
	public void portOpenedAtCreateIsKeptAtStart() throws Exception {
		plugIn("FT-P2", pulseWave(2));
		DeviceActivityBase.mFtD2xx = D2xxManager.getInstance(app); // 首页已取得驱动
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
		FT_Device opened = screen.get().ftDev;
		assertTrue(opened.isOpen());
		screen.start();
		assertSame(opened, screen.get().ftDev);
		// The remaining lifecycle steps run so the activity is torn down before the next test.
		screen.resume().pause().stop().destroy();
	}

	/** 同一个 PulseWave 停止后再次开始：画图与记录线程重新启动 */
	@Test
	public void pulseWaveStartsAgainAfterStop() throws Exception {
		plugIn("FT-P1", pulseWave(2));
		// Opened straight from the driver, without any activity involved.
		FT_Device device = D2xxManager.getInstance(app).openByIndex(app, 0);
		PulseWave wave = new PulseWave();
		SampleDataBuffer buffer = new SampleDataBuffer();
		for (int run = 0; run < 2; run++) {
			wave.Start(device, buffer, false, new SurfaceView(app), new Paint(), app);
			wave.startRecordThread(device, buffer, app);
			assertTrue(wave.isRecording());
			wave.Stop();
			// The thread fields are read by reflection and joined, up to 5 s each, so the second
			// Start begins only after both threads have ended.
			for (String thread : new String[] { "draw", "record" })
				((Thread) ReflectionHelpers.getField(wave, thread)).join(5000);
		}
	}

	@Test
	public void withoutListedDeviceSavedRawDataStandsInElseBackHome() throws Exception {
		// StandbyActivity 打开过的设备在进入测量前被拔出
		plugIn("FT-M2", pulseWave(1));
		// Opening the device before unplugging leaves mFtDev set while the driver lists no device.
		DeviceActivityBase.mFtDev = D2xxManager.getInstance(app).openByIndex(app, 0);
		unplug();
		byte[] samples = pulseWave(25);
		File dataDir = new File(Environment.getExternalStorageDirectory(), "briroren/data");
		dataDir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dataDir, "rawdata0.bin"))) {
			// The same layout the checks above expect: a 4-byte sample count, here 25·250 = 6250,
			// followed by the samples.
			out.write(ArrayConvert.intToBytes2(samples.length));
			out.write(samples);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(samples.length, main.sampleDataBuffer.datalen);
		Intent result = finishCountdown(main);
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(72, app.getSharedPreferences("AnalysisResult", Context.MODE_PRIVATE).getInt("analysis_hr", 0), 2);

		// 打开测量界面时外部存储未挂载：结果照常显示，保存线程不因没有数据目录而崩溃
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected in the list, and the previous handler
		// is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			MainActivity unmounted = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertEquals(ResultActivity.class.getName(), finishCountdown(unmounted).getComponent().getClassName());
			// Any FileSaveThread still alive is joined, up to 5 s each, before the crash list is
			// checked.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof MainActivity.FileSaveThread)
					t.join(5000);
			assertEquals(Arrays.asList(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}

		// 也没有采样文件，应用里也没有打开过的设备：回到待机界面
		new File(dataDir, "rawdata0.bin").delete();
		DeviceActivityBase.mFtDev = null;
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(StandbyActivity.class.getName(),
				shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.get().isFinishing());
		// Finishing alone does not destroy the activity, so the remaining lifecycle steps run
		// here.
		again.pause().stop().destroy();
	}
}
