// Stand-in for MPAndroidChart's LineDataSet: the entries and label of one series.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineDataSet {

	private final ArrayList<Entry> mYVals;
	private final String mLabel;

	public LineDataSet(ArrayList<Entry> yVals, String label) {
		mYVals = yVals;
		mLabel = label;
	}

	public ArrayList<Entry> getYVals() { return mYVals; }

	public String getLabel() { return mLabel; }

	public void setColor(int color) {}

	public void setLineWidth(float width) {}

	public void setDrawCircles(boolean draw) {}
}
