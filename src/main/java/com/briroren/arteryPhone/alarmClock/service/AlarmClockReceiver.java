/*
 * Receives broadcasts but does nothing with them: onReceive is empty, so any delivered intent has
 * no effect.
 */
package com.briroren.arteryPhone.alarmClock.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
