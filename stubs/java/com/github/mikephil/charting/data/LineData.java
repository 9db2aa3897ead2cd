// Stand-in for MPAndroidChart's LineData: the x labels, the series and the limit lines.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.LimitLine;

import java.util.ArrayList;

public class LineData {

	private final ArrayList<String> mXVals;
	private final ArrayList<LineDataSet> mDataSets;
	private final ArrayList<LimitLine> mLimitLines = new ArrayList<>();

	public LineData(ArrayList<String> xVals, ArrayList<LineDataSet> dataSets) {
		mXVals = xVals;
		mDataSets = dataSets;
	}

	public ArrayList<String> getXVals() { return mXVals; }

	public ArrayList<LineDataSet> getDataSets() { return mDataSets; }

	public void addLimitLine(LimitLine limit) { mLimitLines.add(limit); }

	public ArrayList<LimitLine> getLimitLines() { return mLimitLines; }
}
