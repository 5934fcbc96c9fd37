/*
 * Grades one measurement's raw indices into status codes, then combines them into levels and RGB
 * colours. update buckets heart rate, si, ri, sdnn, hf and lf/hf into fields where 2 means normal
 * and lower values mean worse; heart rate uses its own 0 to 3 scale. pilao_level and xueguan_level
 * read those fields, store a colour alongside the level, and return the level. As a result,
 * pilao_color and xueguan_color report meaningful values only after the matching level method has
 * run, and the level methods only after update. hr_color and hr_state read hr_status directly.
 */
package com.briroren.arteryPhone.dataManage;

import android.content.Context;
import android.graphics.Color;

import com.briroren.phone.R;

/**
 * 测量的结果显示后生成的建议
 * 
 *
 */
public class ResultReference {

	
	
	private boolean isMan;
	private int age;
	
	private int hr_status; //心率状态 : 0 过缓 1 正常，2 过速，3 严重过速
	/**
	 * Plain 24-bit RGB with a zero alpha byte, so drawing one of these unchanged as an Android
	 * colour would be fully transparent.
	 */
	public static final int ColorGreen = 0x00FF00;
	public static final int ColorYellow = 0xFFFF00;
	public static final int ColorRed = 0xFF0000;
	private static final int RED = 0;
	private static final int YELLOW = 1;
	private static final int GREEN = 2;
	private int si_status; //动脉硬化指数  0 过高，1 中度高 , 2 正常
	private int ri_status; //血管弹性 0 差 1 一般 ，2 正常
	private int sdnn_status; // SDNN 0 过低 1 偏低 ，2 正常
	private int lfhf_status; //自主神经平衡 0 过高（过低）1 稍高（稍低） 2正常
	private int hf_status; //心率调节    0 过高或过低 1 稍偏 ， 2 正常
	private int lfhf_color;
	private int pilao_level; //疲劳程度
	private int pilao_color;
	private int xueguan_level; //血管状况
	private int xueguan_color;
	
	/**
	 * A null value is ignored and the earlier statuses stay in place; sex must be exactly "male"
	 * for isman to be true.
	 */
	public void update(ResultValue rv){
		if(rv!=null){
			update(rv.age,
					rv.sex.equals("male"),
					rv.hr,
					rv.si,
					rv.ri,
					rv.sdnn,
					rv.hf,
					rv.lfhf);
		}
	}
	
	
	/**
	 * 评估量化计算分析 以此分类
	 * @param age
	 * @param isman
	 * @param hr
	 * @param si
	 * @param ri
	 * @param sdnn
	 * @param hf
	 * @param lfhf
	 */
	
	public void update( int age,
			boolean isman,
			int hr, //正常=57~89
			double si,
			double ri,
			double sdnn,//sdnn<=15 或 sdnn>25
			double hf, //hf>=80 或 hf<=20 则不正常
			double lfhf) //lf/hf>3.0 或 lf/hf<0.4 不正常，1.6<=lf/hf<=3.0 或 0.4<=lf/hf<0.8 稍微不正常
	{
		//57~89正常 过了这个范围都是有问题的
		if(hr<57)
			hr_status = 0;
		else if(hr<90)
			hr_status = 1;
		else if(hr<120)
			hr_status = 2;
		else  
			hr_status = 3;
		
		// si of 12.7 or more gives 0, 10.0 up to below 12.7 gives 1, and below 10.0 gives 2; e.g.
		// si 11.0 gives 1. The heart-rate bands above are: below 57 gives 0, 57 to 89 gives 1, 90
		// to 119 gives 2, and 120 or more gives 3.
		if(si>=12.7)
			si_status = 0;
		else if(si>=10.0)
			si_status = 1;
		else
			si_status = 2;
		
		// Unlike the other indices, the best band here is in the middle. ri up to 50 gives 1,
		// above 50 and below 80 gives 2, and 80 or more gives 0, the worst; e.g. ri 85 gives 0.
		if(ri<=50.0)
			ri_status = 1;
		else if(ri<80.0)
			ri_status = 2;
		else
			ri_status = 0;
		
		// sdnn of 15 or less gives 0, above 15 up to 25 gives 1, and above 25 gives 2; e.g. sdnn
		// 20 gives 1.
		if(sdnn<=15.0)
			sdnn_status = 0;
		else if(sdnn<=25.0)
			sdnn_status = 1;
		else
			sdnn_status = 2;

		// These are independent ifs, but the bands do not overlap and leave no gap: 40 up to below
		// 60 is normal, above 20 up to below 40 and 60 up to below 80 are 1, and 20 or less or 80
		// or more is 0.
		if(hf<=20.0 || hf>=80.0)
			hf_status = 0;
		// A NaN hf fails every test in this group, so hf_status then keeps its previous value.
		if(hf>=60.0 && hf<80.0)
			hf_status = 1;
		if(hf>20.0 && hf<40.0)
			hf_status = 1;
		if(hf>=40.0 && hf<60.0)
			hf_status = 2;
		
		//将lfhf对应到三种颜色
		if(lfhf>3.0){
			// lf/hf is graded on both sides of the normal range of 0.8 to below 1.6. Above 3.0 or
			// below 0.4 is red with status 0; 1.6 to 3.0 and 0.4 up to below 0.8 are yellow with
			// status 1. For example, 2.0 and 0.5 both give 1, and 1.0 gives 2.
			lfhf_status = 0;
			lfhf_color = ColorRed;
		}
		else if(lfhf>=1.6){
			lfhf_status = 1;
			lfhf_color = ColorYellow;
		}
		else if(lfhf>=0.8){
			lfhf_status = 2;
			lfhf_color = ColorGreen;
		}
		else if(lfhf>=0.4){
			lfhf_status = 1;
			lfhf_color = ColorYellow;
		}
		else{
			lfhf_status = 0;
			lfhf_color = ColorRed;
		}

	}
	
	//根据心率脉搏值显示心率状态
	public String hr_state(Context context) {
		
		// The default label sits before case 1 and falls through into it, so a status outside 0 to
		// 3 gets the same item 4 text as a normal rate.
		String r;
		switch(hr_status){
		case 0:r= context.getString(R.string.user_result_hart_info_item1);break;
		default:
		case 1:r= context.getString(R.string.user_result_hart_info_item4);break;
		case 2:r= context.getString(R.string.user_result_hart_info_item2);break;
		case 3:r= context.getString(R.string.user_result_hart_info_item3);break;
		}
		return r;

	}
	
	// 疲劳等级计算（0~7级），同时设置对应的颜色
	public int pilao_level(){
		// Resets to grey and 0 on each call. The branches cover every mix of statuses 0 to 2, so
		// grey remains only if a status lies outside that range. With d as the sum of (2 - status)
		// over si, sdnn and hf, the level is d + 1, except that two 0 statuses with one normal
		// give 6. Levels 1 to 2 are green, 3 to 5 yellow and 6 to 7 red. Example: si 1, sdnn 1, hf
		// 2 gives d = 2, so level 3, yellow.
		pilao_color = Color.GRAY;
		pilao_level = 0;
		if((si_status==2 && sdnn_status==2) && hf_status==2){
			pilao_color = ColorGreen;					pilao_level=1;}
		else if((si_status==2 && sdnn_status==2) && hf_status==1){
			pilao_color = ColorGreen;					pilao_level=2;}
		else if((si_status==2 && sdnn_status==1) && hf_status==2){
			pilao_color = ColorGreen;					pilao_level=2;}
		else if((si_status==1 && sdnn_status==2) && hf_status==2){
			pilao_color = ColorGreen;					pilao_level=2;}
		else if((si_status==2 && sdnn_status==2) && hf_status==0){
			pilao_color = ColorYellow;					pilao_level=3;}
		else if((si_status==2 && sdnn_status==0) && hf_status==2){
			pilao_color = ColorYellow;					pilao_level=3;}
		else if((si_status==0 && sdnn_status==2) && hf_status==2){
			pilao_color = ColorYellow;					pilao_level=3;}
		else if(si_status==2 && sdnn_status==1 && hf_status==1){
			pilao_color = ColorYellow;					pilao_level=3;}
		else if(si_status==1 && sdnn_status==2 && hf_status==1){
			pilao_color = ColorYellow;					pilao_level=3;}
		else if(si_status==1 && sdnn_status==1 && hf_status==2){
			pilao_color = ColorYellow;					pilao_level=3;}
		else if(si_status==1 && sdnn_status==1 && hf_status==1){
			pilao_color = ColorYellow;					pilao_level=4;}
		else if(si_status==0 && sdnn_status==1 && hf_status==2){
			pilao_color = ColorYellow;					pilao_level=4;}
		else if(si_status==0 && sdnn_status==2 && hf_status==1){
			pilao_color = ColorYellow;					pilao_level=4;}
		else if(si_status==1 && sdnn_status==0 && hf_status==2){
			pilao_color = ColorYellow;					pilao_level=4;}
		else if(si_status==1 && sdnn_status==2 && hf_status==0){
			pilao_color = ColorYellow;					pilao_level=4;}
		else if(si_status==2 && sdnn_status==0 && hf_status==1){
			pilao_color = ColorYellow;					pilao_level=4;}
		else if(si_status==2 && sdnn_status==1 && hf_status==0){
			pilao_color = ColorYellow;					pilao_level=4;}
		else if(si_status==1 && sdnn_status==1 && hf_status==0){
			pilao_color = ColorYellow;					pilao_level=5;}
		else if(si_status==1 && sdnn_status==0 && hf_status==1){
			pilao_color = ColorYellow;					pilao_level=5;}
		else if(si_status==0 && sdnn_status==1 && hf_status==1){
			pilao_color = ColorYellow;					pilao_level=5;}
		else if(si_status==1 && sdnn_status==0 && hf_status==0){
			pilao_color = ColorRed;						pilao_level=6;}
		else if(si_status==0 && sdnn_status==1 && hf_status==0){
			pilao_color = ColorRed;						pilao_level=6;}
		else if(si_status==0 && sdnn_status==0 && hf_status==1){
			pilao_color = ColorRed;						pilao_level=6;}
		else if(si_status==2 && sdnn_status==0 && hf_status==0){
			pilao_color = ColorRed;						pilao_level=6;}
		else if(si_status==0 && sdnn_status==2 && hf_status==0){
			pilao_color = ColorRed;						pilao_level=6;}
		else if(si_status==0 && sdnn_status==0 && hf_status==2){
			pilao_color = ColorRed;						pilao_level=6;}
		else if(si_status==0 && sdnn_status==0 && hf_status==0){
			pilao_color = ColorRed;						pilao_level=7;}
		System.out.format("si_status:%x, sdnn_status:%x,hf_status:%x," +
				"pilao_color:%x,level:%d\n", 
				si_status,sdnn_status,hf_status,
				pilao_color, pilao_level);
		return pilao_level;
	}

	/**
	 * Meaningful only after pilao_level() has run; before that it returns 0.
	 */
	public int pilao_color(){
		return pilao_color;
	}
	
	//血管状况评测
	public int xueguan_level() {
		//ri 血管弹性    
		//si 动脉硬化指数
		xueguan_color = Color.GRAY;
		// Level is 1 plus the sum of (2 - status) over ri and si, covering all nine pairs. Levels
		// 1 and 2 are green, 3 and 4 yellow, and 5 red; e.g. ri 1 and si 0 give 4, yellow.
		xueguan_level = 0;
		if (ri_status==2 && si_status == 2){
			xueguan_color = ColorGreen;				xueguan_level = 1;}
		else if(ri_status==2 && si_status == 1){
			xueguan_color = ColorGreen;				xueguan_level = 2;}
		else if(ri_status==2 && si_status == 0){
			xueguan_color = ColorYellow;			xueguan_level = 3;}
		else if(ri_status==1 && si_status == 2){
			xueguan_color = ColorGreen;				xueguan_level = 2;}
		else if(ri_status==1 && si_status == 1){
			xueguan_color = ColorYellow;			xueguan_level = 3;}
		else if(ri_status==1 && si_status == 0){
			xueguan_color = ColorYellow;			xueguan_level = 4;}
		else if(ri_status==0 && si_status == 2){
			xueguan_color = ColorYellow;			xueguan_level = 3;}
		else if(ri_status==0 && si_status == 1){
			xueguan_color = ColorYellow;			xueguan_level = 4;}
		else if(ri_status==0 && si_status == 0){
			xueguan_color = ColorRed;				xueguan_level = 5;}
		System.out.format("ri_status:%x, si_status:%x,"
				+ "xueguan_color:%x,level:%d\n",ri_status,si_status,
				xueguan_color, xueguan_level);
		return xueguan_level;
	}

	/**
	 * Meaningful only after xueguan_level() has run.
	 */
	public int xueguan_color(){
		return xueguan_color;
	}
	
	public int hr_color() {
		// The initial yellow is always overwritten: status 0 gives red, 2 or 3 gives yellow, and 1
		// or any other value gives green. For example, hr 95 sets status 2 and yields yellow.
		int r = ColorYellow;
		if (hr_status == 0)
			r = ColorRed;
		else if (hr_status == 2 || hr_status==3)
			r = ColorYellow;
		else
			r = ColorGreen;
		return r;
	}

	/**
	 * Set by update from the lf/hf bands; it stays 0 until update has run.
	 */
	public int lfhf_color() {
		return lfhf_color;
	}

	
}
