// Stand-in for MPAndroidChart's Legend.
package com.github.mikephil.charting.utils;

public class Legend {

	public enum LegendForm { SQUARE, CIRCLE, LINE }

	public void setForm(LegendForm form) {}
}
