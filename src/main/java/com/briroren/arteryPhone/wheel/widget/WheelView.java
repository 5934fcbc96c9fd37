/*
 * Draws a numeric adapter's items as five stacked rows centred on the current item. The current
 * item is black and carries the label; its neighbours are grey. A touch records its start point
 * and start item, and each move turns the vertical drag into a whole number of rows from that
 * start. Release or cancel notifies the listeners. setAdapter must be called before
 * setCurrentItem, because the clamp reads the adapter.
 */
package com.briroren.arteryPhone.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 简单的竖直滚轮：显示当前项及其上下各两项，当前项后跟单位标签；上下拖动换项，
 * 松手时通知滚动结束。
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private NumericWheelAdapter mAdapter;
	private String mLabel = "";
	private int mCurrentItem = 0;
	private List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Row height of 36 dp in pixels; at density 2 it is 72 px, and the view is measured 360 px
	 * tall.
	 */
	private float mItemHeight;
	private float mTouchStartY;
	private int mTouchStartItem;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mItemHeight = 36 * density;
		mPaint.setTextSize(18 * density);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		mAdapter = adapter;
		setCurrentItem(0);
	}

	public void setLabel(String label) {
		mLabel = label;
		invalidate();
	}

	public void setCurrentItem(int index) {
		// Clamps to the adapter's range, so an index past either end stops at the first or last
		// item.
		mCurrentItem = Math.max(0, Math.min(index, mAdapter.getItemsCount() - 1));
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				(int) (mItemHeight * VISIBLE_ITEMS));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mAdapter == null) {
			return;
		}
		float centerY = getHeight() / 2f;
		for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
			int index = mCurrentItem + i;
			if (index < 0 || index >= mAdapter.getItemsCount()) {
				continue;
			}
			mPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			String text = mAdapter.getItem(index) + (i == 0 ? mLabel : "");
			// Row i sits i row heights from the centre. Subtracting half of ascent plus descent
			// moves the baseline so the text is vertically centred on that point.
			canvas.drawText(text, getWidth() / 2f, centerY + i * mItemHeight - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchStartY = event.getY();
			// Every move is measured from this item and this y, so rounding never accumulates.
			// With 72 px rows, a 100 px upward drag rounds 1.39 to one row further.
			mTouchStartItem = mCurrentItem;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// 向上拖动一项的高度，换到下一项
			setCurrentItem(mTouchStartItem + Math.round((mTouchStartY - event.getY()) / mItemHeight));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
			break;
		default:
			break;
		}
		return true;
	}
}
