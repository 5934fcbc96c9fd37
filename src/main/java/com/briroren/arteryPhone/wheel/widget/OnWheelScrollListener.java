/*
 * Callbacks a WheelView sends to all its listeners when a touch starts, and when it ends or is
 * cancelled.
 */
package com.briroren.arteryPhone.wheel.widget;

/**
 * 滚轮开始和结束滚动时的回调。
 */
public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
