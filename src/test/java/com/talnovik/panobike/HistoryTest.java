/*
 * Drives the History screen through the main activity under Robolectric. Each test starts the app
 * with startLaterMain, records rides with recordRide, then opens the ride list with openHistory.
 * Detail tests pass that list on to openDetail. Checks read both the views and the trip rows
 * stored in the app's SQLite database. Where a change is saved in the background, waitFor polls
 * the table first and runFor then gives the screen time to refresh. Row 0 of the list is a month
 * header, so the first ride is always at position 1.
 */
package com.talnovik.panobike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.talnovik.panobike.data.DBTrip;
import com.talnovik.panobike.data.TripData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The History screen: its list, a ride's detail and chart, rename, delete and share.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestBase {

	/**
	 * Switches the activity to fragment index 1 and lets 500 ms of the clock pass before looking
	 * up the list, so its rows exist when callers read them.
	 */
	private ListView openHistory(ActivityMain main) {
		main.changeFragment(1);
		runFor(500);
		return (ListView) main.findViewById(R.id.listViewRideData);
	}

	/**
	 * Clicks position 1, the newest ride under the month header, and waits until a fragment tagged
	 * HISTORY_DETAIL has been added. The extra 500 ms lets that dialog build its child views
	 * before callers search them.
	 */
	private Fragment openDetail(ActivityMain main, ListView list) throws Exception {
		list.performItemClick(list.getChildAt(1), 1, 0);
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("HISTORY_DETAIL") != null);
		runFor(500);
		return main.getSupportFragmentManager().findFragmentByTag("HISTORY_DETAIL");
	}

	/**
	 * Fakes a left-to-right drag along the vertical centre of a row: down near x=5, a move to
	 * mid-width, a move to width-5, then up, 50 ms apart. getChildAt counts only visible children,
	 * so the adapter position is shifted by the first visible one; for example, a row with top 40
	 * and height 80 gives y = 80.
	 */
	private void swipe(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, list.getWidth() - 5, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
	}

	/**
	 * Opens the database file directly, read-write, so tests count what was saved rather than what
	 * the list shows.
	 */
	private int tripRows() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(App.DB_FILE_NAME).getPath(), null, 0);
		return DBTrip.getTripDataList(db).size();
	}

	/**
	 * Two rides make three adapter entries. Each swipe is confirmed with the dialog's positive
	 * button and removes one ride. After the last deletion the header goes too, leaving zero
	 * entries and a total distance of 0.00.
	 */
	@Test
	public void swipingRidesAwayDeletesThemDownToAnEmptyHistory() throws Exception {
		ActivityMain main = startLaterMain();
		recordRide();
		recordRide();
		ListView list = openHistory(main);
		// A month header, then the two rides.
		assertEquals(3, list.getAdapter().getCount());

		swipe(list, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waiting on the table, not the adapter, keeps the count check from running before the
		// deletion is stored.
		waitFor(() -> tripRows() == 1);
		runFor(500);
		assertEquals(2, list.getAdapter().getCount());

		swipe(list, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> tripRows() == 0);
		runFor(500);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(((TextView) main.findViewById(R.id.txtTotalRideDistance)).getText().toString().startsWith("0.00"));
	}

	@Test
	public void aLongPressRenamesTheRide() throws Exception {
		ActivityMain main = startLaterMain();
		recordRide();
		ListView list = openHistory(main);
		// Calls the long-click listener directly on the first ride, then takes the rename dialog
		// as the latest dialog shown.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtNewRideDataTitle)).setText("Harbour loop");
		dialog.findViewById(R.id.btnOK).performClick();
		// The stored name is polled first; only then is the list row's title compared.
		waitFor(() -> {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(App.DB_FILE_NAME).getPath(), null, 0);
			return "Harbour loop".equals(DBTrip.getTripDataList(db).get(0).name);
		});
		assertEquals("Harbour loop", ((TextView) list.getChildAt(1).findViewById(R.id.txtTitle)).getText().toString());
	}

	@Test
	public void theDetailShowsTheFiguresAndTheRouteBetweenItsMarkers() throws Exception {
		ActivityMain main = startLaterMain();
		recordRide();
		Fragment dialog = openDetail(main, openHistory(main));
		// The figures page is the child fragment inside frame_history of the detail dialog.
		Fragment detail = dialog.getChildFragmentManager().findFragmentById(R.id.frame_history);
		assertEquals("0.36 km", ((TextView) detail.getView().findViewById(R.id.txtDistance)).getText().toString());

		GoogleMap map = ((SupportMapFragment) detail.getChildFragmentManager().findFragmentById(R.id.frameLayMapContainer)).getMap();
		// The route has three points. Marker 0 sits on the first point and marker 1 on the last.
		List<LatLng> route = map.getPolylines().get(0).getPoints();
		assertEquals(3, route.size());
		Marker start = map.getMarkers().get(0), end = map.getMarkers().get(1);
		assertEquals(route.get(0), start.getPosition());
		assertEquals(route.get(2), end.getPosition());

		dialog.getView().findViewById(R.id.btn_share_history).performClick();
		runFor(500);
		// Sharing starts a chooser that wraps an ACTION_SEND intent. Its stream URI falls under
		// MediaStore's external images URI.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
	}

	@Test
	public void theOptionSheetSharesTheRideToFacebookAndWeiboAndDeletesIt() throws Exception {
		ActivityMain main = startLaterMain();
		TripData trip = recordRide();
		Fragment dialog = openDetail(main, openHistory(main));
		// Waits a little over a second before each press of the options button.
		runFor(1100);
		dialog.getView().findViewById(R.id.btn_history_options).performClick();
		runFor(500);
		main.getSupportFragmentManager().findFragmentByTag("MENU_OPTIONS").getView().findViewById(R.id.btn_facebook).performClick();
		runFor(1100);
		Fragment facebook = main.getSupportFragmentManager().findFragmentByTag("HISTORY_SHARE_FACEBOOK");
		facebook.getView().findViewById(R.id.btnShareToFacebook).performClick();
		// Facebook sharing posts at least two requests: the first goes to me/albums with a name
		// that starts with the ride's name, and the second carries non-empty picture bytes.
		waitFor(() -> Request.getPostedRequests().size() >= 2);
		List<Request> posted = Request.getPostedRequests();
		assertEquals("me/albums", posted.get(0).getGraphPath());
		assertTrue(posted.get(0).getParameters().getString("name").startsWith(trip.name));
		assertTrue(posted.get(1).getParameters().getByteArray("picture").length > 0);

		runFor(1100);
		dialog.getView().findViewById(R.id.btn_history_options).performClick();
		runFor(500);
		main.getSupportFragmentManager().findFragmentByTag("MENU_OPTIONS").getView().findViewById(R.id.btn_weibo).performClick();
		// The Weibo request's text starts with the ride's name and holds an image.
		waitFor(() -> !WeiboShareSDK.getSentRequests().isEmpty());
		SendMultiMessageToWeiboRequest sent = WeiboShareSDK.getSentRequests().get(0);
		assertTrue(sent.multiMessage.textObject.text.startsWith(trip.name));
		assertNotNull(sent.multiMessage.imageObject.image);

		// Deleted from its sheet, the ride's detail closes.
		runFor(1100);
		dialog.getView().findViewById(R.id.btn_history_options).performClick();
		runFor(500);
		// Delete from the option sheet is confirmed with the positive button. Once the table is
		// empty, the detail fragment must be gone.
		main.getSupportFragmentManager().findFragmentByTag("MENU_OPTIONS").getView().findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> tripRows() == 0);
		runFor(500);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("HISTORY_DETAIL"));
	}

	@Test
	public void theChartShowsTheRidesMinutesPerSeries() throws Exception {
		ActivityMain main = startLaterMain();
		recordRide();
		// Opens the detail by index through the activity instead of a list click.
		main.showRideDataDetail(0);
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("HISTORY_DETAIL") != null);
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("HISTORY_DETAIL");
		dialog.getView().findViewById(R.id.rgb_history_diagram).performClick();
		runFor(500);

		Fragment diagram = dialog.getChildFragmentManager().findFragmentById(R.id.frame_history);
		LineChart chart = (LineChart) diagram.getView().findViewById(R.id.chart1);
		LineData speed = chart.getData();
		// The first x label is the first minute. It holds a 21.5 km/h speed point, and the chart's
		// unit is km/h.
		assertEquals("1 min", speed.getXVals().get(0));
		assertEquals(21.5f, speed.getDataSets().get(0).getYVals().get(0).getVal(), 0.001f);
		assertEquals(" km/h", chart.getUnit());

		// The heart-rate button refills the same chart: the first point becomes 130 and the unit
		// bpm.
		diagram.getView().findViewById(R.id.btn_hrm).performClick();
		assertEquals(130f, chart.getData().getDataSets().get(0).getYVals().get(0).getVal(), 0);
		assertEquals(" bpm", chart.getUnit());
	}
}
