/*
 * Base for the app's screens. It registers each screen with the application-wide activity stack,
 * expires the login session after the app has spent too long in the background, and checks a
 * server for a newer package. onStop marks the screen inactive once the process is no longer in
 * the foreground. The next onResume then reloads the session and opens the splash screen if the
 * stored login time is at least three hours old. getApkInfo compares the server's version with the
 * installed one and offers a download. After the download, only an archive whose package name and
 * signatures match the installed app is sent to the installer.
 */
package com.briroren.arteryPhone;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.briroren.arteryPhone.ServiceUtility.ServiceAsyncTask.AsyncDownloadApkFile;
import com.briroren.arteryPhone.ServiceUtility.ServiceAsyncTask.AsyncGetApkInfoTask;
import com.briroren.arteryPhone.ServiceUtility.ServiceAsyncTask.ServiceApkInfo;
import com.briroren.arteryPhone.generic.ArFolder;
import com.briroren.arteryPhone.generic.ui.DialogFactory;
import com.briroren.arteryPhone.signIn.UserVerifySession;
import com.briroren.phone.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class FragmentActivityBase extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the application class to be ArteyApp, whose onCreate creates the
		// activity manager used here.
		ArteyApp app = (ArteyApp) getApplication();
		app.getActivityManager().pushActivity(this);
		// mContext is read later by the version-check callback, so getApkInfo relies on onCreate
		// having run first.
		mContext = this;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ArteyApp app = (ArteyApp) getApplication();
		// On back press the screen leaves the stack at once; one closed by finish() leaves it in
		// onDestroy.
		app.getActivityManager().popActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	// session timeout after the app went to background
	public long mSessionTime = 1000 * 60 * 60 * 3; // 3 hours
	/**
	 * Extra key set to true on the splash intent when a resumed screen finds its session expired.
	 */
	public static final String FMTAG_ISALIVE = "fm_tag_isalive";
	
	@Override
	protected void onResume() {
		super.onResume();
		// session operation
		if (!isActive) {
			// isActive is set back before the check, so the session is tested once per return from
			// the background and not on every resume.
			isActive = true;
			// go to splash page.
			UserVerifySession session = UserVerifySession.create();
			session.sessionLoad(this);
			long loginTime = session.getServiceLoginTime(this);
			// Example: a login stored at T and a resume at T + 4 h give an elapsed time of
			// 14,400,000 ms. That is at least 10,800,000 ms, so the splash screen starts; this
			// screen itself is not finished.
			if (getIsSessionTimeOut(loginTime)) {
				Intent intent = new Intent(this, SplashActivity.class);
				intent.putExtra(FMTAG_ISALIVE, true);
				startActivity(intent);
			}
		}
	}

	protected boolean getIsSessionTimeOut(long serviceTime) {
		long currentTime = System.currentTimeMillis();
		long elapsed = currentTime - serviceTime;
		// The comparison is inclusive, so exactly three hours already counts as expired. A login
		// time in the future gives a negative elapsed time, which never expires.
		if (mSessionTime <= elapsed)
			return true;
		else
			return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// If this screen stops because another screen of the app comes to the front, isActive
		// stays true; only leaving the app clears it.
		if (!isAppOnForeground()) {
			isActive = false;
		}
	}

	/**
	 * Starts as true, so the first resume after creation skips the session check.
	 */
	public boolean isActive = true;

	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// With no process list available, the app is treated as being in the background.
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((ArteyApp) getApplication()).getActivityManager().popActivity(this);
	}

	/* check apk version code */
	private Context mContext;
	public static final String APK_NAME = "ipta-phone";

	public int getAppVersionCode(Context context) {
		// Returns 0 when the package info cannot be read, so any positive server version then
		// counts as newer.
		int version = 0;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm
					.getPackageInfo(context.getPackageName(), 0);
			version = pi.versionCode;
		} catch (Exception e) {
		}
		return version;
	}

	public void showApkDownloadDialog(final String downloadFilePath) {
		String title = getString(R.string.apk_update_alert_title);
		String msg = getString(R.string.apk_update_alert_msg);
		// The dialog's button starts the download. The application flag is set as soon as the
		// dialog is shown, whatever the user then chooses.
		DialogFactory
				.createApkDownloadDialog(this, title, msg,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int arg1) {
								downloadApk(downloadFilePath);
								dialog.dismiss();
							}

						}).create().show();
		((ArteyApp) getApplication()).setIsShowUploadDialog(true);
	}

	private void downloadApk(String filePath) {
		NotificationManager mNotification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On success the downloaded file goes to installApk; the failure callback does nothing.
		AsyncDownloadApkFile mTask = new AsyncDownloadApkFile(
				this, new AsyncDownloadApkFile.AsyncDownloadApkFileIfc() {

					@Override
					public void onDownloadApkFileSuccess(String filePath) {
						installApk(filePath);
					}

					@Override
					public void onDownloadApkFileFailed(Exception e) {
					}

				}, filePath, mNotification);
		String downloadUrl = "http://www.apk-update.example/upload/apkDownload.do";
		mTask.execute(downloadUrl);
	}

	private void installApk(String filePath) {
		// Unless the archive passes the package-name and signature check, nothing happens.
		if (!isSignedLikeInstalledApp(filePath)) {
			return;
		}
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// The screen finishes and System.exit ends the whole process, so no screen of the app
		// keeps running while the installer is open.
		this.finish();
		System.exit(0);
	}

	private boolean isSignedLikeInstalledApp(String filePath) {
		try {
			PackageManager pm = getPackageManager();
			String packageName = getPackageName();
			PackageInfo archive = pm.getPackageArchiveInfo(filePath,
					PackageManager.GET_SIGNATURES);
			if (archive == null || !packageName.equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signatures pairwise in order, so the archive must carry
			// the same signatures in the same order. An archive with no signatures is rejected.
			return archive.signatures != null && installed.signatures != null
					&& archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			// Any exception, such as the package info not being found, rejects the file.
			return false;
		}
	}

	public void getApkInfo() {
		// With false, nothing is shown when the installed version is already current.
		getApkInfo(false);
	}

	/**
	 * check update info
	 */
	public void getApkInfo(final boolean hasShowOtherDialog) {
		AsyncGetApkInfoTask getApkInfo = new AsyncGetApkInfoTask(this,
				new AsyncGetApkInfoTask.AsyncGetApkInfoIfc() {

					@Override
					public void onGetApkInfoSuccess(ServiceApkInfo apkInfo) {
						int versionCode = getAppVersionCode(mContext);
						// Example: installed version 11 and server version 12 give a path ending
						// in ipta-phone12.apk inside the external APK folder, and the download
						// dialog is offered.
						if (versionCode < apkInfo.apkVersionCode) {
							String filePath = ArFolder
									.getmExternalApkFilesFolder()
									.getAbsolutePath()
									+ File.separator
									+ APK_NAME
									+ apkInfo.apkVersionCode + ".apk";
							showApkDownloadDialog(filePath);
						} else {
							// When no update is needed, only the caller's flag decides whether the
							// user is told so.
							if (hasShowOtherDialog) {
								String title = getString(R.string.apk_update_alert_title);
								String msg = getString(R.string.apk_update_not_need_msg);
								DialogFactory.createNoListenerDialog(
										FragmentActivityBase.this, title, msg)
										.create().show();
							}
						}
					}

					@Override
					public void onGetApkInfoFailed(Exception e) {
					}

				});
		String getApkInfoUrl = "http://www.apk-update.example/apk/do_getApkInfo_.do";
		getApkInfo.execute(getApkInfoUrl);
	}
}
