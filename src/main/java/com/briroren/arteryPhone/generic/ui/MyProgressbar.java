/*
 * Ring-shaped result display. Each setter stores its color, scale, progress or text line and calls
 * invalidate. onDraw then sizes the ring, arc and text from the view's current width and height on
 * every pass.
 */
package com.briroren.arteryPhone.generic.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 结果显示环：背景环、进度弧，环内两行文字（数值与说明）
 */
public class MyProgressbar extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int circleColor = 0xFFD3D3D3; // 环的背景色
	private int circleProgressColor = 0xFF00FF00; // 进度的颜色
	/**
	 * The default scale is 0 to 100; setProgress caps values above max.
	 */
	private int max = 100;
	private int progress = 0;
	private String valText1 = "";
	private String valText2 = "";

	public MyProgressbar(Context context) {
		super(context);
	}

	public MyProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCircleColor(int color) {
		circleColor = color;
		invalidate();
	}

	public void setCircleProgressColor(int color) {
		circleProgressColor = color;
		invalidate();
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = Math.min(progress, max);
		invalidate();
	}

	public void setValText1(String text) {
		valText1 = text;
		invalidate();
	}

	public void setValText2(String text) {
		valText2 = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Example: a 200 by 200 view gives cx and cy of 100, a ring width of 12.5 and a radius of
		// 87.5. The stroke is centered on the radius, so the outer edge sits at 93.75, inside the
		// view.
		float ringWidth = Math.min(cx, cy) / 8f;
		float radius = Math.min(cx, cy) - ringWidth;
		// 背景环
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ringWidth);
		paint.setColor(circleColor);
		canvas.drawCircle(cx, cy, radius, paint);
		// 进度弧，从12点方向顺时针
		paint.setColor(circleProgressColor);
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		// The sweep is the progress fraction of a full turn; for example, 30 of 100 gives 108
		// degrees. A max of 0 draws nothing instead of dividing by zero.
		canvas.drawArc(oval, -90, max > 0 ? 360f * progress / max : 0, false, paint);
		// 环内两行文字
		paint.setStyle(Paint.Style.FILL);
		// Style and stroke width are reset because the same Paint drew the rings.
		paint.setStrokeWidth(0);
		paint.setTextAlign(Paint.Align.CENTER);
		// The first line is a third of the radius high with its baseline on the center; the second
		// line is smaller and sits a third of the radius lower.
		fitText(valText1, radius / 3f, radius);
		canvas.drawText(valText1, cx, cy, paint);
		fitText(valText2, radius / 5f, radius);
		canvas.drawText(valText2, cx, cy + radius / 3f, paint);
	}

	// 文字过长时缩小字号，使其留在环内
	private void fitText(String text, float size, float radius) {
		paint.setTextSize(size);
		float width = paint.measureText(text);
		// Text wider than 1.6 radii is scaled so it measures exactly that width. For example,
		// radius 87.5 allows 140, and a 175-wide line at size 29.2 shrinks to about 23.3.
		if (width > 1.6f * radius)
			paint.setTextSize(size * 1.6f * radius / width);
	}
}
