// Stand-in for MPAndroidChart's (old API) BarLineChartBase, a renderer: a plain View that keeps
// the data, legend and settings it is given and draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.OnChartGestureListener;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Legend;

public abstract class BarLineChartBase extends View {

	public enum BorderPosition { LEFT, RIGHT, TOP, BOTTOM }

	private LineData mData;
	private Legend mLegend;
	private String mUnit = "";

	public BarLineChartBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(LineData data) {
		mData = data;
		mLegend = new Legend();
	}

	public LineData getData() { return mData; }

	public Legend getLegend() { return mLegend; }

	public void setUnit(String unit) { mUnit = unit; }

	public String getUnit() { return mUnit; }

	/**
	 * These setters drop their argument, where MPAndroidChart changes drawing or touch handling.
	 */
	public void setOnChartGestureListener(OnChartGestureListener listener) {}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {}

	public void setStartAtZero(boolean startAtZero) {}

	public void setDrawYValues(boolean draw) {}

	public void setDrawBorder(boolean draw) {}

	public void setBorderPositions(BorderPosition[] positions) {}

	public void setDescription(String description) {}

	public void setNoDataTextDescription(String text) {}

	public void setHighlightEnabled(boolean enabled) {}

	public void setTouchEnabled(boolean enabled) {}

	public void setDragEnabled(boolean enabled) {}

	public void setScaleEnabled(boolean enabled) {}

	public void setPinchZoom(boolean enabled) {}

	public void setHighlightIndicatorEnabled(boolean enabled) {}

	public void setDrawUnitsInChart(boolean draw) {}

	/**
	 * Only invalidates; MPAndroidChart animates the x axis over durationMillis instead.
	 */
	public void animateX(int durationMillis) { invalidate(); }
}
