/*
 * The demographic setters come first. setAll then stores the analysis values and immediately feeds
 * age, sex, heart rate and the indices into the owned ResultReference, and the level and color
 * getters read from that reference. The blood pressure estimates and the heart-rate state are
 * computed from the stored fields on each call.
 */
package com.briroren.arteryPhone.tech.upload;

import com.briroren.arteryPhone.dataManage.ResultReference;

import java.sql.Date;
import java.util.Calendar;

/**
 * 一次测量的结果：分析值、测试者信息，以及由 ResultReference 得出的等级和颜色
 * （xueguan = 血管 blood，pilao = 疲劳 fatigue）。
 * setAll 之前要先设好生日和性别；颜色在对应的等级之后读取。
 */
public class DetectData {
	private int sampleRate;
	private Date birthday;
	private int sex; // 1 男
	private int height;
	private int hr, ri;
	private double si, avnn, sdnn, pnn50, rmssd, tp, vlf, lf, hf, lfhf;
	private int singleDataLength;
	private int rawDataLength;
	/**
	 * Updated only inside setAll, so levels and colors reflect the last setAll call and ignore
	 * later changes to birthday or sex.
	 */
	private final ResultReference reference = new ResultReference();

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setAll(int hr, int ri, double si, double avnn, double sdnn, double pnn50, double rmssd,
			double tp, double vlf, double lf, double hf, double lfhf) {
		this.hr = hr;
		this.ri = ri;
		this.si = si;
		this.avnn = avnn;
		this.sdnn = sdnn;
		this.pnn50 = pnn50;
		this.rmssd = rmssd;
		this.tp = tp;
		this.vlf = vlf;
		this.lf = lf;
		this.hf = hf;
		this.lfhf = lfhf;
		// getAge reads birthday, so a null birthday makes this call fail. A sex of 1 is passed as
		// true, and any other value as false.
		reference.update(getAge(), sex == 1, hr, si, ri, sdnn, hf, lfhf);
	}

	public void setSingleDataLength(int singleDataLength) {
		this.singleDataLength = singleDataLength;
	}

	public void setRawDataLength(int rawDataLength) {
		this.rawDataLength = rawDataLength;
	}

	/**
	 * Returns the int boxed as an Integer, so it is never null.
	 */
	public Integer getHeight() {
		return height;
	}

	public int getHr() {
		return hr;
	}

	public int getRi() {
		return ri;
	}

	public double getSi() {
		return si;
	}

	public double getAvnn() {
		return avnn;
	}

	public double getSdnn() {
		return sdnn;
	}

	public double getPnn50() {
		return pnn50;
	}

	public double getRmssd() {
		return rmssd;
	}

	public double getTp() {
		return tp;
	}

	public double getVlf() {
		return vlf;
	}

	public double getLf() {
		return lf;
	}

	public double getHf() {
		return hf;
	}

	public double getLfhf() {
		return lfhf;
	}

	public int getSingleDataLength() {
		return singleDataLength;
	}

	// 由生日得到周岁
	public int getAge() {
		Calendar now = Calendar.getInstance();
		Calendar born = Calendar.getInstance();
		born.setTime(birthday);
		int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		// A year is subtracted while this year's day number has not reached the birth day number.
		// For example, born on day 200 thirty years ago with today being day 150 gives 29.
		if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR))
			age--;
		return age;
	}

	/**
	 * 舒张压估计（±10mmHg）：动脉硬化指数 si 越高、心率越快，压力越高。
	 * 例如 si 7.0、hr 70 得 82。
	 */
	public double getDBP() {
		return 40 + 4 * si + 0.2 * hr;
	}

	/**
	 * 收缩压估计（±10mmHg）：舒张压加上脉压，脉压随年龄和反射指数 ri 增大。
	 * 例如舒张压 82、50 岁、ri 60 得 134。
	 */
	public double getSBP() {
		return getDBP() + 20 + 0.4 * getAge() + 0.2 * ri;
	}

	public int getFatigueLevel() {
		return reference.pilao_level();
	}

	public int pilao_color() {
		return reference.pilao_color();
	}

	public int getBloodLevel() {
		return reference.xueguan_level();
	}

	public int xueguan_color() {
		return reference.xueguan_color();
	}

	public int hr_color() {
		return reference.hr_color();
	}

	// 心率状态，与 ResultReference 同一分段：0 过缓 1 正常，2 过速，3 严重过速
	public int hr_state() {
		// Example: 56 gives 0, 57 and 89 give 1, 90 gives 2, and 120 or above gives 3.
		if (hr < 57)
			return 0;
		else if (hr < 90)
			return 1;
		else if (hr < 120)
			return 2;
		return 3;
	}

	// 抑郁等级由自主神经平衡 lf/hf 得出：绿 1，黄 2，红 3
	public int getMelancholyLevel() {
		int color = reference.lfhf_color();
		if (color == ResultReference.ColorGreen)
			return 1;
		// Any color other than green or yellow, red included, maps to 3.
		return color == ResultReference.ColorYellow ? 2 : 3;
	}

	public int getMelancholyColor() {
		return reference.lfhf_color();
	}
}
