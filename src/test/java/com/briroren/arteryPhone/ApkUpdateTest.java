/*
 * Drives the update check from StandbyActivity against HealthServiceServer. The server's offered
 * version code and apk file are set through stub.apk system properties. AsyncTasks are moved onto
 * a single-thread executor so finishTasks can wait for them. The package manager is told which
 * signature the downloaded archive carries, and each test chooses it to decide whether
 * installation should follow. The test that expects an install catches the process exit that ends
 * it.
 */
package com.briroren.arteryPhone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.briroren.arteryPhone.generic.ArFolder;
import com.briroren.arteryPhone.generic.ui.ArteryProgressbarDialog;
import com.briroren.arteryPhone.userInfoManage.UserInfoStore;
import com.briroren.phone.R;
import com.briroren.stubserver.HealthServiceServer;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Home asks the stand-in server for the apk info, downloads a newer apk and installs it. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {

	/**
	 * The installed app's signature; the download test gives the archive this one and expects an
	 * install, while the other test gives a different one and expects none.
	 */
	private static final Signature APP_SIGNATURE = new Signature("30820122");
	private Application app;
	private final byte[] apk = new byte[50000];
	private final ExecutorService background = Executors.newSingleThreadExecutor();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		UserInfoStore.getInstance().setCurrentUserName(app, "apkuser");
		UserInfoStore.getInstance().setUserLoginSucceed(app, true);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { APP_SIGNATURE };
		// A fixed seed makes the 50000 served bytes identical on every run, so the downloaded file
		// can be compared byte for byte.
		new java.util.Random(13).nextBytes(apk);
		File served = File.createTempFile("served", ".apk");
		Files.write(served.toPath(), apk);
		System.setProperty("stub.apk.file", served.getPath());
		HealthServiceServer.start();
		// Routes every AsyncTask to the single background thread that finishTasks drains.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDown() {
		// shutdownNow stops any task left running, and the properties are cleared so the next test
		// sets its own.
		background.shutdownNow();
		System.clearProperty("stub.apk.versionCode");
		System.clearProperty("stub.apk.file");
	}

	/** Lets the queued AsyncTasks finish, then runs what they posted to the main thread. */
	private void finishTasks() throws Exception {
		// The empty task runs only after everything queued before it on the single thread, so its
		// completion means those tasks are done; the wait is limited to 20 s.
		background.submit(() -> { }).get(20, TimeUnit.SECONDS);
		// Work queued by what runs here is not awaited, so callers call finishTasks again after
		// each later step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ArteryProgressbarDialog is skipped so that a progress box shown last cannot hide the
		// alert being checked.
		return dialog instanceof ArteryProgressbarDialog ? null : dialog;
	}

	/** Home with the server offering version code 2 (the app is 1); the archive signed as given. */
	private StandbyActivity home;

	private StandbyActivity offerAndDownload(Signature archiveSignature, String apkPath) throws Exception {
		System.setProperty("stub.apk.versionCode", "2");
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { archiveSignature };
		// Registers the archive info the app reads for apkPath, carrying archiveSignature.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apkPath, archive);

		home = Robolectric.buildActivity(StandbyActivity.class).setup().get();
		finishTasks();
		AlertDialog dialog = latestAlert();
		assertEquals(home.getString(R.string.apk_update_alert_msg), shadowOf(dialog).getMessage().toString());
		assertTrue(((ArteyApp) app).getIsShowUploadDialog());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the dialog hands the click to its listener through the main looper
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToInstaller() throws Exception {
		String apkPath = ArFolder.getmExternalApkFilesFolder().getAbsolutePath() + File.separator + "ipta-phone2.apk";
		SecurityManager before = System.getSecurityManager();
		// installApk ends the process: refuse the exit to keep the test JVM (the download may
		// already finish while the dialog's click is handled)
		System.setSecurityManager(new SecurityManager() {
			// checkPermission is emptied so that only the exit is refused, and the previous
			// manager can be restored afterwards.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			offerAndDownload(APP_SIGNATURE, apkPath);
			finishTasks();
			// Reached only if both finishTasks runs complete without any exit call.
			fail("installApk did not end the process");
		} catch (SecurityException e) {
			// Status 0 is the expected exit; any other status fails here.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// Checks made after the exit: home is finishing, the file equals the served bytes, and an
		// ACTION_VIEW intent was started for that file with the package-archive type.
		assertTrue(home.isFinishing());
		assertArrayEquals(apk, Files.readAllBytes(new File(apkPath).toPath()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(apkPath)), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void archiveSignedByOthersIsNotInstalled() throws Exception {
		String apkPath = ArFolder.getmExternalApkFilesFolder().getAbsolutePath() + File.separator + "ipta-phone2.apk";
		StandbyActivity home = offerAndDownload(new Signature("0badc0de"), apkPath);
		finishTasks();
		assertArrayEquals(apk, Files.readAllBytes(new File(apkPath).toPath()));
		// With a different signature the file is still downloaded, but no activity is started and
		// home stays open.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(home.isFinishing());
	}

	@Test
	public void equalVersionOffersNothingOrSaysNoUpdateNeeded() throws Exception {
		System.setProperty("stub.apk.versionCode", "1");
		StandbyActivity home = Robolectric.buildActivity(StandbyActivity.class).setup().get();
		finishTasks();
		assertNull(latestAlert());
		assertFalse(((ArteyApp) app).getIsShowUploadDialog());

		// Called with true, the check shows the not-needed alert that the startup check did not
		// show.
		home.getApkInfo(true);
		finishTasks();
		assertEquals(home.getString(R.string.apk_update_not_need_msg),
				shadowOf(latestAlert()).getMessage().toString());
		// besides it only the home's progress dialog was shown
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}
}
