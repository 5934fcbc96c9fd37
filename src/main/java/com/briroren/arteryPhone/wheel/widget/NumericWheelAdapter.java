/*
 * Supplies a wheel's items as the decimal text of each integer from the minimum to the maximum,
 * inclusive. For 30 to 200 that is 171 items, and index 0 gives "30".
 */
package com.briroren.arteryPhone.wheel.widget;

/**
 * 滚轮的数字列表：从 minValue 到 maxValue（含）的整数。
 */
public class NumericWheelAdapter {

	private int mMinValue;
	private int mMaxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		mMinValue = minValue;
		mMaxValue = maxValue;
	}

	public int getItemsCount() {
		return mMaxValue - mMinValue + 1;
	}

	public String getItem(int index) {
		return Integer.toString(mMinValue + index);
	}
}
