/*
 * Builds and reads back the fatigue-assessment form. createCaps makes one Capabilities per title:
 * the first two are SelectCaps filled from string arrays, the rest EditCaps. getHttpResultFromCaps
 * turns the answered caps into POST pairs. Each cap is linked to its upload key by its dialog
 * title, which is looked up in TITLE_IDS, with the key taken from KEYS at the same index.
 */
package com.briroren.arteryPhone.assessmentForm;

import android.content.Context;

import com.briroren.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 疲劳评估的用户信息：行业、职业为选择项（SelectCaps），其余为填写项（EditCaps）。
 * 每项以标题识别，上传时标题对应同序的字段名。
 */
public class UserAssessmentInfo {

	/**
	 * TITLE_IDS and KEYS are parallel and must keep the same length and order; indices 0 and 1 are
	 * the select items.
	 */
	private static final int[] TITLE_IDS = {R.string.form_user_industry_title, R.string.form_user_occupation_title,
			R.string.form_user_annual_pay_title, R.string.form_user_last_week_workday_title,
			R.string.form_user_work_time_oneday_title, R.string.form_user_last_week_restday_title,
			R.string.form_user_commuting_time_title, R.string.form_user_work_shifts_title,
			R.string.form_user_sleep_time};
	private static final String[] KEYS = {"gllbUserInfo.industry", "gllbUserInfo.occupation",
			"gllbUserInfo.annualPay", "gllbUserInfo.weekWorkdays", "gllbUserInfo.dayWorkHours",
			"gllbUserInfo.weekRestdays", "gllbUserInfo.commutingTime", "gllbUserInfo.workShifts",
			"gllbUserInfo.sleepTime"};

	/**
	 * 编辑页的各项，尚未选择或填写。
	 */
	public static List<Capabilities> createCaps(Context context) {
		List<Capabilities> caps = new ArrayList<Capabilities>();
		for (int i = 0; i < TITLE_IDS.length; i++) {
			Capabilities cap = i < 2 ? new SelectCaps() : new EditCaps();
			cap.setDialogTitle(context.getString(TITLE_IDS[i]));
			if (i < 2) {
				String[] items = context.getResources().getStringArray(
						i == 0 ? R.array.form_user_industry_item_list : R.array.form_user_occupation_item_list);
				for (String item : items) {
					cap.addOptionList(new Option(item, true));
				}
			}
			caps.add(cap);
		}
		return caps;
	}

	/**
	 * 已选择或填写的项转为上传参数：选择项传选项序号（从 1 起），填写项传所填的值。
	 */
	public static List<NameValuePair> getHttpResultFromCaps(Context context, List<Capabilities> caps) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Capabilities cap : caps) {
			Option option = cap.getCurrentOption();
			// Caps with no current option are skipped. Titles are compared as resolved strings, so
			// the caps must have been built under the same language as this Context.
			for (int i = 0; option != null && i < TITLE_IDS.length; i++) {
				if (context.getString(TITLE_IDS[i]).equals(cap.getDialogTitle())) {
					// indexOf relies on the option list's equality, so an option not in the list
					// would send 0.
					String value = cap instanceof SelectCaps
							? Integer.toString(cap.getOptionList().indexOf(option) + 1) : option.getValue();
					pairs.add(new BasicNameValuePair(KEYS[i], value));
				}
			}
		}
		return pairs;
	}
}
