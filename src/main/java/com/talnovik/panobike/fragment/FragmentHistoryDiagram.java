/*
 * Shows one recorded trip's speed, altitude and heart-rate samples as a line chart, one series at
 * a time, switched with three buttons. onActivityCreated loads the trip's stored value lists into
 * parallel per-minute series, then builds the chart with speed shown first. Each show method marks
 * its button, sets the unit and replaces the chart data, and onClick only redraws when a different
 * series is picked. The series lists are filled on each view creation and cleared in
 * onDestroyView, and doShare draws the chart layout into the activity's screenshot bitmap before
 * asking the activity to share it.
 */
package com.talnovik.panobike.fragment;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.OnChartGestureListener;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.LimitLine;
import com.google.android.gms.maps.model.LatLng;
import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.R;
import com.talnovik.panobike.data.TripData;
import com.talnovik.panobike.data.TripValueData;

import java.util.ArrayList;
import java.util.List;

public class FragmentHistoryDiagram extends FragmentHistoryDetail implements View.OnClickListener, OnChartGestureListener,
        OnChartValueSelectedListener {

    private View mBtnSpeed, mBtnAltitude, mBtnHRM;
    private LineChart mChart;
    /**
     * mCurrentChart holds one of these three ids, and onClick compares against it to skip
     * reloading the series already on screen.
     */
    private final int CHART_SPEED = 1;
    private final int CHART_ALTITUDE = 2;
    private final int CHART_HRM = 3;
    /**
     * Passed to animateX, which takes milliseconds, so each switch animates over one second.
     */
    private final int CHART_ANIM_TIME = 1000;

    private int mCurrentChart = CHART_SPEED;
    /**
     * X labels shared by all three series; every Entry's second argument is an index into this
     * list.
     */
    ArrayList<String> mXVals = new ArrayList<String>();
    ArrayList<Entry> mSpeedVals = new ArrayList<Entry>();
    ArrayList<Entry> mAltitudeVals = new ArrayList<Entry>();
    ArrayList<Entry> mHRMVals = new ArrayList<Entry>();

    /**
     * The ride index and route list are stored in the arguments under the base class's keys, so
     * they survive fragment recreation.
     */
    public static FragmentHistoryDiagram newInstance(int indexRideData, ArrayList<LatLng> listRideRoute) {
        FragmentHistoryDiagram f = new FragmentHistoryDiagram();
        Bundle b = new Bundle();
        b.putInt(INDEX_RIDE_DATA, indexRideData);
        b.putSerializable(LIST_RIDE_ROUTE, listRideRoute);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The lists are fields of the fragment, not the view, and onActivityCreated appends to
        // them; without clearing, a recreated view would hold every sample twice.
        mXVals.clear();
        mSpeedVals.clear();
        mAltitudeVals.clear();
        mHRMVals.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UtilDBG.d("[DEV] FragmentHistoryDiagram > onCreateView");
        setHasOptionsMenu(true);
        mRootView = inflater.inflate(R.layout.fragment_history_diagram, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mBtnSpeed = mRootView.findViewById(R.id.btn_speed);
        mBtnAltitude = mRootView.findViewById(R.id.btn_altitude);
        mBtnHRM = mRootView.findViewById(R.id.btn_hrm);
        mBtnSpeed.setOnClickListener(this);
        mBtnAltitude.setOnClickListener(this);
        mBtnHRM.setOnClickListener(this);

        // Order matters: the buttons must be found before initChartView, because showSpeedChart
        // calls setSelected on them, and the data must be loaded first, because showSpeedChart
        // builds from mSpeedVals.
        initTripValueData();
        initChartView();
    }

    private void initChartView() {
        mChart = (LineChart) mRootView.findViewById(R.id.chart1);

        mChart.setOnChartGestureListener(this);
        mChart.setOnChartValueSelectedListener(this);
        // Lets the y axis fit the data range instead of always starting at zero, so altitude
        // values far from zero still fill the chart.
        mChart.setStartAtZero(false);
        mChart.setDrawYValues(false);

        mChart.setDrawBorder(true);
        mChart.setBorderPositions(new BarLineChartBase.BorderPosition[] {
                BarLineChartBase.BorderPosition.BOTTOM, BarLineChartBase.BorderPosition.LEFT
        });

        mChart.setDescription("");
        mChart.setNoDataTextDescription("You need to provide data for the chart.");

        mChart.setHighlightEnabled(true);
        mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setPinchZoom(true);

        mChart.setHighlightIndicatorEnabled(false);

        // Speed is the first series shown, which matches the initial value of mCurrentChart.
        showSpeedChart();
        mChart.animateX(CHART_ANIM_TIME);
        Legend l = mChart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
    }

    private void initTripValueData() {
        UtilDBG.d("[DEV] FragmentHistoryDiagram > initTripValueData !!!!!");
        TripData trip = mApp.getTripHistory(miIndexThisRideData);

        List<TripValueData> altitudeList = mApp.getTripValueList("DBAltitude", trip._id);
        List<TripValueData> speedList = mApp.getTripValueList("DBSpeed", trip._id);
        List<TripValueData> heartRateList = mApp.getTripValueList("DBHeartRate", trip._id);

        // one sample per minute, the speed list sets the length of every series
        int count = speedList.size();
        // Labels are one-based: with three speed samples they are "1 min", "2 min", "3 min". An
        // empty speed list yields no labels and three empty series.
        for (int i = 0; i < count; i++) {
            mXVals.add((i + 1) + " min");
        }
        for (int i = 0; i < count; i++) {
            float val = (float) speedList.get(i).doubleValue;
            mSpeedVals.add(new Entry(val, i));

            // Shorter altitude or heart-rate lists are padded with zeros and longer ones cut to
            // the speed length; with 5 speed and 3 altitude samples, indices 3 and 4 get altitude
            // 0.
            val = (float) ((i < altitudeList.size()) ? altitudeList.get(i).doubleValue : 0);
            mAltitudeVals.add(new Entry(val, i));

            // Heart rate is read from intValue rather than doubleValue and widened to float for
            // the Entry.
            val = (i < heartRateList.size()) ? heartRateList.get(i).intValue : 0;
            mHRMVals.add(new Entry(val, i));
        }
    }

    private void showSpeedChart() {
        UtilDBG.d("[DEV] FragmentHistoryDiagram > showSpeedChart - size = " + mSpeedVals.size());
        mBtnSpeed.setSelected(true);
        mBtnAltitude.setSelected(false);
        mBtnHRM.setSelected(false);

        mChart.setUnit(" km/h");
        mChart.setDrawUnitsInChart(true);

        int color = Color.rgb(36, 169, 224);
        // Speed gets dashed reference lines at 100 and 0 km/h.
        LineData data = setupLineData(mSpeedVals, 100, 0, getString(R.string.speed), color);
        mChart.setData(data);
        mCurrentChart = CHART_SPEED;
    }

    private void showAltitudeChart() {
        UtilDBG.d("[DEV] FragmentHistoryDiagram > showAltitudeChart - size = " + mAltitudeVals.size());
        mBtnSpeed.setSelected(false);
        mBtnAltitude.setSelected(true);
        mBtnHRM.setSelected(false);

        mChart.setUnit(" m");
        mChart.setDrawUnitsInChart(true);

        int color = Color.rgb(146, 148, 151);
        // Altitude reference lines sit at 200 m and 0 m, whatever the trip's actual range.
        LineData data = setupLineData(mAltitudeVals, 200, 0, getString(R.string.altitude), color);
        mChart.setData(data);
        mCurrentChart = CHART_ALTITUDE;
    }

    private void showHRMChart() {
        UtilDBG.d("[DEV] FragmentHistoryDiagram > showHRMChart - size = " + mHRMVals.size());
        mBtnSpeed.setSelected(false);
        mBtnAltitude.setSelected(false);
        mBtnHRM.setSelected(true);

        mChart.setUnit(" bpm");
        mChart.setDrawUnitsInChart(true);

        int color = Color.rgb(238, 65, 54);
        // Heart rate uses 40 as its lower reference line instead of 0.
        LineData data = setupLineData(mHRMVals, 200, 40, getString(R.string.hrm), color);
        mChart.setData(data);
        mCurrentChart = CHART_HRM;
    }

    /**
     * Wraps one series in a single-dataset LineData over the shared mXVals labels and adds two
     * fixed limit lines at max and min; the limits do not clip the data, they are only drawn.
     */
    private LineData setupLineData(ArrayList<Entry> yVals, float max, float min, String title, int color) {
        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(yVals, title);
        set1.setColor(color);
        set1.setLineWidth(3f);
        // Circles are off because one sample per minute on a long ride would crowd the line with
        // markers.
        set1.setDrawCircles(false);

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        dataSets.add(set1); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData(mXVals, dataSets);
        LimitLine maxLimit = setLimitLine(max);
        LimitLine minLimit = setLimitLine(min);
        data.addLimitLine(maxLimit);
        data.addLimitLine(minLimit);

        return data;
    }

    /**
     * Builds a black dashed line of 10-pixel dashes and gaps, with its value printed to the right.
     */
    private LimitLine setLimitLine(float value) {
        LimitLine limit = new LimitLine(value);
        limit.setLineWidth(2f);
        limit.enableDashedLine(10f, 10f, 0f);
        limit.setDrawValue(true);
        limit.setLineColor(getResources().getColor(R.color.black));
        limit.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT);

        return limit;
    }

    /**
     * The gesture and selection callbacks only log; no chart state changes on them.
     */
    @Override
    public void onChartLongPressed(MotionEvent me) {
        Log.i("LongPress", "Chart longpressed.");
    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        Log.i("DoubleTap", "Chart double-tapped.");
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
        Log.i("SingleTap", "Chart single-tapped.");
    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        Log.i("Fling", "Chart flinged. VeloX: " + velocityX + ", VeloY: " + velocityY);
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex) {
        Log.i("Entry selected", e.toString());
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }

    @Override
    public void onClick(View v) {

        // Views are matched by identity against the stored buttons. Tapping the button of the
        // series already shown does nothing, so it neither reloads nor re-animates.
        if (v == mBtnSpeed) {
            if (mCurrentChart != CHART_SPEED) {
                showSpeedChart();
                // setData alone does not animate, so each switch calls animateX after replacing
                // the data.
                mChart.animateX(CHART_ANIM_TIME);
            }
        } else if (v == mBtnAltitude) {
            if (mCurrentChart != CHART_ALTITUDE) {
                showAltitudeChart();
                mChart.animateX(CHART_ANIM_TIME);
            }
        } else if (v == mBtnHRM) {
            if (mCurrentChart != CHART_HRM) {
                showHRMChart();
                mChart.animateX(CHART_ANIM_TIME);
            }
        }
    }

    @Override
    public void doShare() {
        // get screen shot
        View viewGrpActionBarAndApp = mRootView.findViewById(R.id.layout_chart);
        // The screenshot must be set up from the chart layout before getDetailScreenShot is read,
        // because that bitmap is what the Canvas draws into.
        mActivityMain.setDetailScreenShot(viewGrpActionBarAndApp);
        Canvas canvas = new Canvas(mActivityMain.getDetailScreenShot());
        // Drawing the layout into the bitmap has to finish before shareMyRideData runs, so the
        // shared image shows the current chart.
        viewGrpActionBarAndApp.draw(canvas);

        mActivityMain.shareMyRideData();
    }
}
