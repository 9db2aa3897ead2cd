/*
 * Draws mSize dots centred in the view. Each dot's radius is a quarter of the view's height, and
 * the centres are one full height apart. The dot at index mProgress gets a highlight colour and
 * the rest are grey.
 */
package com.talnovik.panobike.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per pager page, with the current page's dot highlighted.
 */
public class ViewDotProgress extends View {

	private int mSize = 0;
	private int mProgress = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewDotProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSize(int count) {
		mSize = count;
		invalidate();
	}

	public void setProgress(int index) {
		mProgress = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getHeight() / 4f;
		float step = radius * 4;
		// Centres the row of dots. For width 200, height 20 and 3 dots, the step is 20 and the
		// centres are at (200 − 40) / 2 = 80, then 100 and 120. A progress outside 0 to mSize − 1
		// highlights no dot.
		float x = (getWidth() - step * (mSize - 1)) / 2f;
		for (int i = 0; i < mSize; i++) {
			mPaint.setColor(i == mProgress ? Color.rgb(255, 194, 14) : Color.GRAY);
			canvas.drawCircle(x + step * i, getHeight() / 2f, radius, mPaint);
		}
	}
}
