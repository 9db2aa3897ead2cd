// Stand-in for MPAndroidChart's LineChart: see BarLineChartBase.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

public class LineChart extends BarLineChartBase {

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
