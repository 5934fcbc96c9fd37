/*
 * Sets a daily measurement reminder. The hour, minute and on/off flag live in one private
 * SharedPreferences file; each change is committed there first, then setAlarm rebuilds the alarm
 * from the stored values. Tapping the time opens a 24-hour TimePickerDialog, and the checkbox
 * switches the reminder. setAlarm cancels the existing alarm before arming a new one, so changing
 * the time never leaves the old one armed.
 */
package com.briroren.arteryPhone.alarmClock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.briroren.arteryPhone.FragmentActivityBase;
import com.briroren.arteryPhone.alarmClock.service.AlarmClockReceiver;
import com.briroren.phone.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 闹钟设置：提醒测量的时间和开关，保存在 SharedPreferences 中；开启时用 AlarmManager 每天在该时间
 * 向 AlarmClockReceiver 发广播，关闭时取消
 */
public class DeskClockMainActivity extends FragmentActivityBase {

	private static final String PREF_NAME = "alarm_clock_pref";
	private static final String KEY_HOUR = "alarm_hour";
	private static final String KEY_MINUTE = "alarm_minute";
	private static final String KEY_ENABLED = "alarm_enabled";
	// 默认 7:00，处于建议的早晨测量时段（6点到9点）内
	private static final int DEFAULT_HOUR = 7;

	private SharedPreferences mPrefs;
	private TextView mTimeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_alarm);
		mPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		mTimeView = (TextView) findViewById(R.id.timeDisplay);
		showTime();
		mTimeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Opens on the stored time, or 07:00 before anything is saved, in 24-hour mode.
				new TimePickerDialog(DeskClockMainActivity.this, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker picker, int hour, int minute) {
						// commit writes synchronously, so showTime and setAlarm below already read
						// the new time.
						mPrefs.edit().putInt(KEY_HOUR, hour).putInt(KEY_MINUTE, minute).commit();
						showTime();
						setAlarm();
						Toast.makeText(DeskClockMainActivity.this, getString(R.string.dialog_alarm_setting_succeed), Toast.LENGTH_SHORT).show();
					}
				}, mPrefs.getInt(KEY_HOUR, DEFAULT_HOUR), mPrefs.getInt(KEY_MINUTE, 0), true).show();
			}
		});

		CheckBox enable = (CheckBox) findViewById(R.id.enable_alarm);
		// The reminder is off until the user ticks the box.
		enable.setChecked(mPrefs.getBoolean(KEY_ENABLED, false));
		enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				mPrefs.edit().putBoolean(KEY_ENABLED, isChecked).commit();
				setAlarm();
			}
		});
	}

	private void showTime() {
		// Zero-padded 24-hour text: hour 7 and minute 5 show as 07:05.
		mTimeView.setText(String.format(Locale.US, "%02d:%02d",
				mPrefs.getInt(KEY_HOUR, DEFAULT_HOUR), mPrefs.getInt(KEY_MINUTE, 0)));
	}

	// 先取消旧的闹钟；开启时设在下一个到来的该时间，每天重复
	private void setAlarm() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The same request code and target make this PendingIntent match the one armed earlier, so
		// cancel removes it.
		PendingIntent alarm = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmClockReceiver.class),
				PendingIntent.FLAG_IMMUTABLE);
		alarmManager.cancel(alarm);
		if (!mPrefs.getBoolean(KEY_ENABLED, false))
			return;
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, mPrefs.getInt(KEY_HOUR, DEFAULT_HOUR));
		time.set(Calendar.MINUTE, mPrefs.getInt(KEY_MINUTE, 0));
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		// At 08:00 with a 07:00 reminder the first alarm is tomorrow at 07:00; at 06:00 it is
		// today. A time equal to now also moves to tomorrow.
		if (time.getTimeInMillis() <= System.currentTimeMillis())
			time.add(Calendar.DAY_OF_MONTH, 1);
		// RTC_WAKEUP fires on wall-clock time even while the device sleeps, then repeats every
		// INTERVAL_DAY.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarm);
	}
}
