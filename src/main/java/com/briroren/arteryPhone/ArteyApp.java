package com.briroren.arteryPhone;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.ftdi.j2xx.FT_Device;
import com.briroren.arteryPhone.generic.ActivityManager;
import com.briroren.arteryPhone.generic.ArFolder;
import com.briroren.arteryPhone.generic.ui.ArteryAlertDialogBuilder;

/**
 * Application state shared by every screen; activities cast getApplication() to this class.
 */
public class ArteyApp extends Application {
	/* session key */
	private static final String RES_SESSION_KEY = "res_session_key";
	private static final String RES_SESSION_MODE = "res_session_mode";
	/**
	 * Static and only in memory, so a new process starts with it false again; setEulaShowed writes
	 * this shared field.
	 */
	public static boolean hasShowedEula = false;
	public Context mContext;
	// for ftdi usb connection
	public static FT_Device mFtdevice;
	public String mSession = null;
	public ArteryAlertDialogBuilder mDialog;
	public ActivityManager activityManager = null;
	public boolean hasShowUploadApkDialog = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// create activity manager
		activityManager = ActivityManager.getScreenManager();
		mContext = getApplicationContext();
		// update folder
		ArFolder.upDateFolder();
	}

	/**
	 * set true for have showed eula dialog
	 * 
	 * @param showed
	 */
	public void setEulaShowed(boolean showed) {
		hasShowedEula = showed;
	}

	/**
	 * get eula dialog status
	 * 
	 * @return boolean
	 */
	public boolean getEulaShowed() {
		return hasShowedEula;
	}

	/**
	 * set session key
	 * 
	 * @param session
	 */
	public void setServiceSession(String session) {
		// The clear is committed first, so afterwards the file holds only the session key.
		SharedPreferences sharedPref = getSharedPreferences(RES_SESSION_MODE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.clear();
		editor.commit();
		editor.putString(RES_SESSION_KEY, session);
		editor.commit();
		mSession = session;
	}

	/**
	 * get session key
	 * 
	 * @return String
	 */
	public String getServiceSession() {
		SharedPreferences sharedPref = getSharedPreferences(RES_SESSION_MODE, Context.MODE_PRIVATE);
		// Always reread from preferences, so mSession follows the stored value; null if none was
		// ever saved.
		mSession = sharedPref.getString(RES_SESSION_KEY, null);
		return mSession;
	}

	/**
	 * @return the activityManager
	 */
	public ActivityManager getActivityManager() {
		return activityManager;
	}

	/**
	 * @param activityManager
	 *            the activityManager to set
	 */
	public void setActivityManager(ActivityManager activityManager) {
		this.activityManager = activityManager;
	}

	public void setFtDevice(FT_Device dev) {
		mFtdevice = dev;
	}

	public FT_Device getFtDevice() {
		return mFtdevice;
	}
	
	/**
	 * check whether has showed apk update dialog or not. 
	 * @return
	 */
	public boolean getIsShowUploadDialog() {
		return hasShowUploadApkDialog;
	}

	/**
	 * set true after apk update dialog was showed.
	 * @param showed
	 */
	public void setIsShowUploadDialog(boolean showed) {
		hasShowUploadApkDialog = showed;
	}

}
