/*
 * Lazily created single instance that keeps the activities callers push, so that all but one class
 * can be finished together.
 */
package com.briroren.arteryPhone.generic;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 应用内打开的界面栈（单例）。
 */
public class ActivityManager {
	private static ActivityManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private ActivityManager() {
	}

	public static ActivityManager getScreenManager() {
		if (instance == null) {
			instance = new ActivityManager();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void popActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * 关闭并移除除 cls 类以外的所有界面。
	 */
	public void popAllActivityExceptOne(Class cls) {
		// Iterates over a copy, so removing from the stack inside the loop does not disturb the
		// iteration. The class test is exact, so subclasses of cls are finished too.
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (!activity.getClass().equals(cls)) {
				activity.finish();
				activityStack.remove(activity);
			}
		}
	}
}
