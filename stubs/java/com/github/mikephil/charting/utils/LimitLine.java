// Stand-in for MPAndroidChart's LimitLine: a reference line at a value.
package com.github.mikephil.charting.utils;

public class LimitLine {

	public enum LimitLabelPosition { LEFT, RIGHT }

	private final float mLimit;

	public LimitLine(float limit) { mLimit = limit; }

	public float getLimit() { return mLimit; }

	/**
	 * Setters here ignore their arguments, unlike MPAndroidChart.
	 */
	public void setLineWidth(float width) {}

	public void enableDashedLine(float lineLength, float spaceLength, float phase) {}

	public void setDrawValue(boolean draw) {}

	public void setLineColor(int color) {}

	public void setLabelPosition(LimitLabelPosition position) {}
}
