/*
 * Only logs, unlike Getui's initialize, which starts its push service.
 */
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Getui (igexin) push-notification SDK's PushManager: the app only initialises it
 * at home. The stand-in only logs that it was initialised; it connects
 * nowhere and delivers no pushes.
 */
public class PushManager {

	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
		Log.i("PushManager", "initialized for " + context.getPackageName());
	}
}
