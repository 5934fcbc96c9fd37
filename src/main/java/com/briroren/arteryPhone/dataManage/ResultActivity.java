/*
 * Shows the outcome of one measurement and stores it for the current user. onCreate takes a wave
 * array and a failure flag from the launching Intent, loads the user's profile to get name,
 * height, gender and age, and builds an error dialog. If the flag is set, it shows that dialog and
 * stops. Otherwise it reads cached indices, levels and colours from the "AnalysisResult"
 * preferences, fills the five rings, the two pressure texts and the wave view, and writes one row
 * per user and day to the "ipta_result" table. Back navigation and the dialog's buttons lead away
 * to other activities.
 */
package com.briroren.arteryPhone.dataManage;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroren.arteryPhone.FragmentActivityBase;
import com.briroren.arteryPhone.HistoryActivity;
import com.briroren.arteryPhone.MainActivity;
import com.briroren.arteryPhone.StandbyActivity;
import com.briroren.arteryPhone.UserResultSQLiteHelper;
import com.briroren.arteryPhone.generic.ui.MyProgressbar;
import com.briroren.arteryPhone.generic.ui.SingleWaveView;
import com.briroren.arteryPhone.userInfoManage.UserInfoStore;
import com.briroren.phone.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ResultActivity extends FragmentActivityBase {

	/**
	 * Intent extra key for a boolean. When it is true, onCreate sets up only the title and the
	 * history button, then shows errDialog and returns, so no results are read or stored.
	 */
	public final static String EXTAG_ANALYSIS_FAILED = "Tag_analysis_failed";

	TextView DBPTextView, SBPTextView, title;
	Button history;
	Timer timer = null;
	TimerTask task = null;
	Handler handler;
	boolean isStop = false; // 停止计数
	boolean isGOing = false;
	Thread thd = null;

	// 分析结果缓存文件中的相关数据
	int heartRateValue; // 心率值
	float siValue; // 血管硬度指数值
	float riValue; // 血管弹性值 弹性指数
	float sdnnValue; // 心率变异性值
	float tpValue; // tp
	float hfValue; // 高频
	float lfValue; // 低频
	float lfhfValue; // 低频除以高频
	private ImageView home; // home按钮的ID
	int fatigueLevel; // 疲劳程度等级
	int fatigueLevelColor; // 疲劳程度颜色
	int bloodLevel; // 血管质量 等级
	int bloodLevelColor; // 血管质量 等级颜色
	int melancholyLevel; // 忧郁 等级
	int melancholyColor; // 抑郁 等级颜色
	int hrState; //心率状态
	// 标识心率颜色
	int hrColor;

	// 结果显示环
	MyProgressbar progressBarPilao, progressBarXueguan, progressBarHR;

	private MyProgressbar progressBarSBP, progressBarDBP;
	SingleWaveView singleWave;// 波形视图
	double[] singleWaveData;
	int DBP;
	int SBP;
	SharedPreferences sp; // 以Preferences方式保存用户最(后一)次测量结果
	/**
	 * Created by showAlertDialog early in onCreate and shown only on the failure path.
	 */
	AlertDialog errDialog;
	private String userName;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -从Intent中获得数据存放到本地静态变量或数据
		Intent intent = getIntent();
		// Null when the extra is absent; at the end of onCreate the wave view is fed only a
		// non-null, non-empty array.
		singleWaveData = intent.getDoubleArrayExtra("singlewavedata");
		boolean analysisFailed = intent.getBooleanExtra(EXTAG_ANALYSIS_FAILED, false);

		// - 初始化用户基本数据
		UserInfoStore userInfoStore = UserInfoStore.getInstance();
		String currentName = userInfoStore.getCurrentUserName(this);
		userInfoStore = userInfoStore.getUserInfo(this, "admin_info_pref", currentName);
		UserInfoStore userInfo = userInfoStore.getUserInfo(
				this,
				"admin_info_pref",
				currentName);

		// 加载用户分析结果
		sp = getSharedPreferences("AnalysisResult", MODE_PRIVATE);

		// 加载用户参数信息
		getSharedPreferences("UserParameter", MODE_PRIVATE);

		userName = userInfo.getUserAcnt(); // 用户姓名
		int height = userInfo.getUserHeight(); // 用户身高
		// Any stored gender other than the localized men string is written as "female";
		// ResultReference.update later tests for the exact text "male".
		String gender = new String();
		if (userInfo.getUserGender().equals(
				getString(R.string.gender_select_men_text)))
			gender = "male"; // 男女选项不用本地化
		else
			gender = "female";
		// Must run before the failure check below, because that path calls errDialog.show();
		// building the dialog here does not show it.
		showAlertDialog(savedInstanceState);

		// 由生日得到年龄
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		// Starts as the current instant so that a birthday string that fails to parse still leaves
		// a usable Date; the age below then comes out as 0 because year, month and day all match
		// today.
		Date birthday = new Date();
		try {
			birthday = df.parse(userInfo.getUserBirthday());
		} catch (Exception e) {
			Log.e("examplevendor", "parse date fail");
		}
		// 当前时间
		Calendar c = Calendar.getInstance();
		// Age is the year difference, minus one when this year's birthday is still ahead; both
		// Calendar.MONTH and Date.getMonth() count from 0. Example: born in month 9 and measured
		// 30 years later in month 2 gives 30, then 29 because 2 < 9.
		int year = c.get(Calendar.YEAR);
		// Date.getYear() 返回的是年份减去1900
		int age = year - (birthday.getYear() + 1900);
		// 今年的生日还没到则减一岁
		if (c.get(Calendar.MONTH) < birthday.getMonth()
				|| (c.get(Calendar.MONTH) == birthday.getMonth() && c.get(Calendar.DAY_OF_MONTH) < birthday.getDate()))
			age--;

		setContentView(R.layout.activity_result);

		// 在自定义Title中显示用户名
		title = (TextView) findViewById(R.id.win_title);
		title.setText(userName);
		history = (Button) findViewById(R.id.historyButton);
		history.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(ResultActivity.this, HistoryActivity.class);
				startActivity(intent);
			}
		});

		// The failure path returns before the home button is hidden, before the cached results are
		// read and before the database write, so a failed analysis stores nothing.
		if (analysisFailed) {
			errDialog.show();
			return;
		}

		// 获取home图标的ID
		home = (ImageView) findViewById(R.id.home_button);
		home.setVisibility(View.GONE);

		// 获取进度指示器的id指定其最大值
		progressBarPilao = (MyProgressbar) findViewById(R.id.progressBarPilao);
		progressBarXueguan = (MyProgressbar) findViewById(R.id.progressBarXueguan);
		progressBarHR = (MyProgressbar) findViewById(R.id.progressBarHr);
		progressBarDBP = (MyProgressbar) findViewById(R.id.progressBar_dbp);
		progressBarSBP = (MyProgressbar) findViewById(R.id.progressBar_sbp);
		singleWave = (SingleWaveView) findViewById(R.id.single_progress_view);
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		// Passes the screen density in dpi to the wave view's setMulti_Y.
		singleWave.setMulti_Y(densityDpi);

		// 绑定显示收缩与舒张压布局
		DBPTextView = (TextView) findViewById(R.id.dbp_value);
		SBPTextView = (TextView) findViewById(R.id.sbp_value);

		// 加载算法分析的结果缓存

		heartRateValue = sp.getInt("analysis_hr", 80);
		siValue = sp.getFloat("analysis_si", 0);
		riValue = sp.getFloat("analysis_ri", 0);
		sdnnValue = sp.getFloat("analysis_sdnn", 0);
		tpValue = sp.getFloat("analysis_tp", 0);
		hfValue = sp.getFloat("analysis_hf", 0);
		lfValue = sp.getFloat("analysis_lf", 0);
		lfhfValue = sp.getFloat("analysis_lfhf", 0);

		bloodLevel = sp.getInt("blood_level", 0);
		bloodLevelColor = sp.getInt("blood_level_color", 0);
		fatigueLevel = sp.getInt("fatigue_level", 0);
		fatigueLevelColor = sp.getInt("fatigue_level_color", 0);
		hrColor = sp.getInt("hr_color", 0);
		hrState = sp.getInt("hr_state", 0);
		melancholyLevel = sp.getInt("melancholy_level", 0);
		melancholyColor = sp.getInt("melancholy_level_color", 0);
		// Pressures are stored as floats and truncated toward zero, e.g. 79.8 becomes 79, before
		// being shown with a ±10 margin.
		DBP = (int) sp.getFloat("DBP", 0);
		SBP = (int) sp.getFloat("SBP", 0);
		String DBP_str = getString(R.string.DBP_name) + DBP;
		String SBP_str = getString(R.string.SBP_name) + SBP;

		sp = getSharedPreferences("AnalysisResult", MODE_PRIVATE);
		DBPTextView.setText(DBP_str + "±10");
		SBPTextView.setText(SBP_str + "±10");

		Log.d("analysis-jni", String.format("hr: %d", heartRateValue));
		Log.d("analysis-jni", String.format("si: %f", siValue));
		Log.d("analysis-jni", String.format("ri: %f", riValue));
		Log.d("analysis-jni", String.format("sdnn: %f", sdnnValue));
		Log.d("analysis-jni", String.format("tp: %f", tpValue));
		Log.d("analysis-jni", String.format("hf: %f", hfValue));
		Log.d("analysis-jni", String.format("lf: %f", lfValue));
		Log.d("analysis-jni", String.format("lfhf: %f", lfhfValue));

		// show result suggestion
		String pilaoResultInfoString = " ";
		String xueguanResultInfoString = " ";

		// Only levels 1 to 7 select a notice string; 0 (the missing-key default) or any other
		// value leaves the single space set above.
		switch (fatigueLevel) {
		case 1:
			pilaoResultInfoString = this.getResources().getString(
					R.string.noticeLevel1_pilao);
			break;
		case 2:
			pilaoResultInfoString = this.getResources().getString(
					R.string.noticeLevel2_pilao);
			break;
		case 3:
			pilaoResultInfoString = this.getResources().getString(
					R.string.noticeLevel3_pilao);
			break;
		case 4:
			pilaoResultInfoString = this.getResources().getString(
					R.string.noticeLevel4_pilao);
			break;
		case 5:
			pilaoResultInfoString = this.getResources().getString(
					R.string.noticeLevel5_pilao);
			break;
		case 6:
			pilaoResultInfoString = this.getResources().getString(
					R.string.noticeLevel6_pilao);
			break;
		case 7:
			pilaoResultInfoString = this.getResources().getString(
					R.string.noticeLevel7_pilao);
			break;
		default:
			break;
		}
		// Same pattern for levels 1 to 5; any other value keeps the single space.
		switch (bloodLevel) {
		case 1:
			xueguanResultInfoString = this.getResources().getString(
					R.string.noticeLevel1_xueguan);
			break;
		case 2:
			xueguanResultInfoString = this.getResources().getString(
					R.string.noticeLevel2_xueguan);
			break;
		case 3:
			xueguanResultInfoString = this.getResources().getString(
					R.string.noticeLevel3_xueguan);
			break;
		case 4:
			xueguanResultInfoString = this.getResources().getString(
					R.string.noticeLevel4_xueguan);
			break;
		case 5:
			xueguanResultInfoString = this.getResources().getString(
					R.string.noticeLevel5_xueguan);
			break;
		default:
			break;
		}

		Log.d("analysis-jni", "pilao level:" + fatigueLevel);
		Log.d("analysis-jni", String.format("pilao color:%x", fatigueLevelColor));
		Log.d("analysis-jni", "xueguan level:" + bloodLevel);
		Log.d("analysis-jni", String.format("xueguan color:%x", bloodLevelColor));
		Log.d("analysis-jni", String.format("hr color:%x", hrColor));

		// 圆形区域1：疲劳程度（默认0~7级）
		progressBarPilao.setCircleColor(0xE0000000 | fatigueLevelColor); // 环的背景色
		// Cached colours carry no alpha byte, so OR-ing adds one. For example, green 0x00FF00
		// becomes 0xE000FF00 for the ring background above and 0xF000FF00 for the progress arc.
		progressBarPilao.setCircleProgressColor(0xF0000000 | fatigueLevelColor); // 进度的颜色
		progressBarPilao.setMax(100); // 环的最大值，初始化是最大值代表一个环的进度，不是数值的最大值
		// Progress is always the full 100, drawing a complete ring; the level itself is conveyed
		// by the colour and the text lines.
		progressBarPilao.setProgress(100);
		progressBarPilao.setValText1(fatigueLevel + getString(R.string.result_progressbar_pilao_unit_item));
		progressBarPilao.setValText2(pilaoResultInfoString);

		// 圆形区域2：血管情况 (默认0~5级)
		progressBarXueguan.setCircleColor(0XE0000000 | bloodLevelColor); // 环的背景色
		progressBarXueguan.setCircleProgressColor(0XF0000000 | bloodLevelColor); // 进度的颜色
		progressBarXueguan.setMax(100); // 环的最大值，初始化是最大值代表一个环的进度，不是数值的最大值
		progressBarXueguan.setProgress(100);
		progressBarXueguan.setValText1(bloodLevel + getString(R.string.result_progressbar_pilao_unit_item));
		progressBarXueguan.setValText2(xueguanResultInfoString);
		// 圆形区域3：心率，设置提示信息
		progressBarHR.setCircleColor(0XE0000000 | hrColor); // 环的背景色
		progressBarHR.setCircleProgressColor(0XF0000000 | hrColor); // 进度的颜色
		progressBarHR.setMax(100); // 环的最大值，初始化是最大值代表一个环的进度，不是数值的最大值
		progressBarHR.setProgress(100);
		progressBarHR.setValText1(heartRateValue + " bpm");
		progressBarHR.setValText2(hr_state());
		// 圆形区域4：舒张压
		progressBarDBP.setCircleColor(0XE0000000 | hrColor); // 环的背景色
		// Both pressure rings reuse the heart-rate colour and the hr_state() text; there is no
		// separate colour or status for blood pressure.
		progressBarDBP.setCircleProgressColor(0XF0000000 | hrColor); // 进度的颜色
		progressBarDBP.setMax(100); // 环的最大值，初始化是最大值代表一个环的进度，不是数值的最大值
		progressBarDBP.setProgress(100);		
		progressBarDBP.setValText1(DBP + "±10mmHg")	;		
		progressBarDBP.setValText2(hr_state());
		// 圆形区域5：收缩压
		progressBarSBP.setCircleColor(0XE0000000 | hrColor); // 环的背景色
		progressBarSBP.setCircleProgressColor(0XF0000000 | hrColor); // 进度的颜色
		progressBarSBP.setMax(100); // 环的最大值，初始化是最大值代表一个环的进度，不是数值的最大值
		progressBarSBP.setProgress(100);
		progressBarSBP.setValText1(SBP + "±10mmHg");
		progressBarSBP.setValText2(hr_state());
		// 添加此次测量的结果到数据库
		UserResultSQLiteHelper dbUserResultHelper = new UserResultSQLiteHelper(
				this);
		SQLiteDatabase db = dbUserResultHelper.getWritableDatabase();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String date_time = formatter.format(new Date());

		// The stored row holds the profile fields and the raw indices; the derived levels, the
		// colours and the two pressures are not passed to init.
		ResultValue rv = new ResultValue();
		rv.init(userName, date_time, age, gender, height, heartRateValue,
				siValue, riValue, sdnnValue, tpValue, lfValue, hfValue,
				lfhfValue);
		ContentValues cv = dbUserResultHelper.createContentValues(rv);
		System.out.println(cv.toString());
		// date_time holds only yyyy-MM-dd, so this keeps one row per user and calendar day. A
		// later measurement of the same user on the same day overwrites that row instead of
		// adding a new one.
		boolean exist = dbUserResultHelper.checkRecord(db, date_time, userName);

		// 当天已有记录则更新，否则插入
		if (exist)
			db.update("ipta_result", cv,
					"date_time" + "=? AND user_name=?",
					new String[] { date_time, userName });
		else
			db.insert("ipta_result", null, cv);
		// Closing the helper comes after the update or insert; db is not touched afterwards.
		dbUserResultHelper.close();
		// setData receives the full array length as its count.
		if (singleWaveData != null && singleWaveData.length > 0) {
			singleWave.setData(singleWaveData, singleWaveData.length);
		}
	}

	/**
	 * Only builds the dialog; savedInstanceState is not read. The positive button opens
	 * MainActivity and finishes this activity. The negative button dismisses the dialog, starts
	 * StandbyActivity, then ends the whole process with System.exit(0), followed by killProcess on
	 * the current pid.
	 */
	private void showAlertDialog(Bundle savedInstanceState) {
		errDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.app_icon)
				.setTitle(getString(R.string.error_user_calculate_title))
				.setMessage(getString(R.string.error_user_calculate_msg))
				.setPositiveButton(
						getString(R.string.error_user_calculate_button_next),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) { // 响应按钮
								// 跳转到前置窗口 MainActivity
								Intent intent = new Intent();
								intent.setClass(ResultActivity.this
										.getApplicationContext(),
										MainActivity.class);
								startActivity(intent);
								ResultActivity.this.finish();
							}
						})
				.setNegativeButton(
						getString(R.string.error_user_calculate_button_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// 跳转到前置窗口
								Intent intent = new Intent();
								intent.setClass(ResultActivity.this
										.getApplicationContext(),
										StandbyActivity.class);
								startActivity(intent);
								System.exit(0); //退出系统
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}).create();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	// 根据心率脉搏值显示心率状态
	public String hr_state() {
		String r;
		// Maps hrState 0, 2 and 3 to info items 1, 2 and 3; any other value, including 1, gives
		// item 4, which matches ResultReference.hr_state for statuses 0 to 3.
		if (hrState == 0)
			r = getString(R.string.user_result_hart_info_item1);
		else if (hrState == 2)
			r = getString(R.string.user_result_hart_info_item2);
		else if (hrState == 3)
			r = getString(R.string.user_result_hart_info_item3);
		else
			r = getString(R.string.user_result_hart_info_item4);
		return r;

	}
	
	/**
	 * After the inherited Back handling, StandbyActivity is started and this activity is finished,
	 * so Back leads to the standby screen.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		// 跳转到前置窗口
		Intent intent = new Intent();
		intent.setClass(this, StandbyActivity.class);
		startActivity(intent);
		finish();
	}
};
