package com.briroren.arteryPhone.alarmClock;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.briroren.arteryPhone.FragmentActivityBase;
import com.briroren.phone.R;

import java.util.Locale;

/**
 * 闹钟设置：提醒测量的时间和开关，保存在 SharedPreferences 中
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
				new TimePickerDialog(DeskClockMainActivity.this, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker picker, int hour, int minute) {
						mPrefs.edit().putInt(KEY_HOUR, hour).putInt(KEY_MINUTE, minute).commit();
						showTime();
						Toast.makeText(DeskClockMainActivity.this, getString(R.string.dialog_alarm_setting_succeed), Toast.LENGTH_SHORT).show();
					}
				}, mPrefs.getInt(KEY_HOUR, DEFAULT_HOUR), mPrefs.getInt(KEY_MINUTE, 0), true).show();
			}
		});

		CheckBox enable = (CheckBox) findViewById(R.id.enable_alarm);
		enable.setChecked(mPrefs.getBoolean(KEY_ENABLED, false));
		enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				mPrefs.edit().putBoolean(KEY_ENABLED, isChecked).commit();
			}
		});
	}

	private void showTime() {
		mTimeView.setText(String.format(Locale.US, "%02d:%02d",
				mPrefs.getInt(KEY_HOUR, DEFAULT_HOUR), mPrefs.getInt(KEY_MINUTE, 0)));
	}
}
