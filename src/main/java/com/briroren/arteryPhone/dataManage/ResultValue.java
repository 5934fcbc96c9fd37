/*
 * Plain record of one measurement's user details and analysis values, filled field by field by
 * init; the gender argument is stored in sex.
 */
package com.briroren.arteryPhone.dataManage;

/**
 * 一次测量的结果，写入ipta_result表，也供ResultReference评估
 */
public class ResultValue {

	public String userName;
	public String date_time; // yyyy-MM-dd
	public int age;
	public String sex; // "male" 或 "female"
	public int height;
	public int hr;
	public float si;
	public float ri;
	public float sdnn;
	public float tp;
	public float lf;
	public float hf;
	public float lfhf;

	public void init(String userName, String date_time, int age, String gender,
			int height, int hr, float si, float ri, float sdnn, float tp,
			float lf, float hf, float lfhf) {
		this.userName = userName;
		this.date_time = date_time;
		this.age = age;
		this.sex = gender;
		this.height = height;
		this.hr = hr;
		this.si = si;
		this.ri = ri;
		this.sdnn = sdnn;
		this.tp = tp;
		this.lf = lf;
		this.hf = hf;
		this.lfhf = lfhf;
	}
}
