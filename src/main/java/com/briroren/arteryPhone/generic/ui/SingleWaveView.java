/*
 * Draws one pulse wave as a red polyline. setData keeps a copy of the samples and setMulti_Y sets
 * density scaling; onDraw stretches the samples between their minimum and maximum to fill the view
 * height less margins, spaced evenly across the width.
 */
package com.briroren.arteryPhone.generic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 单个平均脉搏波形：按视图大小缩放后画成折线
 */
public class SingleWaveView extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float multi_Y = 1f; // 屏幕密度倍数（densityDpi/160），决定线宽与上下留白
	private double[] data;
	private int len;

	public SingleWaveView(Context context) {
		super(context);
	}

	public SingleWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMulti_Y(int densityDpi) {
		multi_Y = densityDpi / 160f;
		invalidate();
	}

	/**
	 * Copies at most len samples, so later changes to the caller's array do not affect the
	 * drawing.
	 */
	public void setData(double[] data, int len) {
		this.len = Math.min(len, data.length);
		this.data = new double[this.len];
		System.arraycopy(data, 0, this.data, 0, this.len);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// At least two samples are needed because the x step divides by len - 1.
		if (data == null || len < 2)
			return;
		double min = data[0], max = data[0];
		for (int i = 1; i < len; i++) {
			min = Math.min(min, data[i]);
			max = Math.max(max, data[i]);
		}
		float margin = 4 * multi_Y;
		float h = getHeight() - 2 * margin;
		float stepX = (float) getWidth() / (len - 1);
		// A flat wave gets a range of 1 so the division below stays valid; every point then sits
		// on the top margin.
		double range = max > min ? max - min : 1;
		// 数据按屏幕方向给出：波脚为255，收缩峰为0，值小者画在上方
		Path path = new Path();
		for (int i = 0; i < len; i++) {
			// The minimum maps to the top margin and the maximum to the height minus the margin.
			// For example, height 216 and density 320 give margin 8 and h 200, so with values 0 to
			// 255 a sample of 51 lands at 8 + 40 = 48. A width of 300 with four samples puts x at
			// 0, 100, 200 and 300.
			float y = margin + (float) ((data[i] - min) / range * h);
			if (i == 0)
				path.moveTo(0, y);
			else
				path.lineTo(i * stepX, y);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * multi_Y);
		paint.setColor(Color.RED);
		canvas.drawPath(path, paint);
	}
}
