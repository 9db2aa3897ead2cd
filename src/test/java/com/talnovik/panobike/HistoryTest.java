package com.talnovik.panobike;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A saved ride's detail and its per-minute chart.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestBase {

	@Test
	public void theChartShowsTheRidesMinutesPerSeries() throws Exception {
		ActivityMain main = startLaterMain();
		recordRide();
		main.showRideDataDetail(0);
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("HISTORY_DETAIL") != null);
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("HISTORY_DETAIL");
		dialog.getView().findViewById(R.id.rgb_history_diagram).performClick();
		runFor(500);

		Fragment diagram = dialog.getChildFragmentManager().findFragmentById(R.id.frame_history);
		LineChart chart = (LineChart) diagram.getView().findViewById(R.id.chart1);
		LineData speed = chart.getData();
		assertEquals("1 min", speed.getXVals().get(0));
		assertEquals(21.5f, speed.getDataSets().get(0).getYVals().get(0).getVal(), 0.001f);
		assertEquals(" km/h", chart.getUnit());

		diagram.getView().findViewById(R.id.btn_hrm).performClick();
		assertEquals(130f, chart.getData().getDataSets().get(0).getYVals().get(0).getVal(), 0);
		assertEquals(" bpm", chart.getUnit());
	}
}
