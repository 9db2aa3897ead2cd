/*
 * Shows the ride history screen: past trips grouped under month headers, with the total ride time
 * and distance above them. updateRideDataHistory rebuilds mListHistoryRideData from the app's trip
 * history, adding a header row whenever month or year changes. It then recomputes the totals and
 * refreshes the adapter. The adapter draws each entry as a header or a ride row and tags the ride
 * row's date view with the trip's index. The click, long-click and swipe handlers use that index
 * to ask ActivityMain to show, rename or delete a trip.
 */
package com.talnovik.panobike.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrenor.util.UtilCVT;
import com.belrenor.util.UtilCalendar;
import com.belrenor.util.UtilLocale;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.data.TripData;
import com.talnovik.panobike.ui.SwipeDismissListViewTouchListener;

import java.math.RoundingMode;
import java.sql.Date;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class FragmentHistory extends Fragment
{
	private ActivityMain mActivityMain;
	private App mApp;
	
	/**
	 * Display rows in list order, mixing header rows and ride rows; ride rows hold an index into
	 * the app's trip history rather than the trip itself.
	 */
	private ArrayList<HistoryRideDataListItem> mListHistoryRideData;
	private HistoryRideDataListAdapter mRideDataListAdapter;
	/**
	 * Not read anywhere in this class.
	 */
	private final int RIDE_DATA_LIST_ITEM_ANIMATION_OFFSET = 20;
	
	private TextView mTxtTotalRideTime, mTxtTotalRideDistance;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The activity must be stored before the adapter is built, because the adapter's inflater
		// field is initialized from mActivityMain.
		mActivityMain = (ActivityMain) getActivity();
		mApp = (App) mActivityMain.getApplication();
		
		mRideDataListAdapter = new HistoryRideDataListAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_history, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		((RelativeLayout)getView().findViewById(R.id.relativeLayFragmentHistoryRoot)).setOnClickListener(null);//避免点击掉到下层

		// The total views and the progress overlay must be looked up before updateRideDataHistory
		// runs, since it writes to the totals and the show/hide methods dereference the overlay.
		mTxtTotalRideTime = (TextView)getView().findViewById(R.id.txtTotalRideTime);
		mTxtTotalRideDistance = (TextView)getView().findViewById(R.id.txtTotalRideDistance);
		
		mLinLayProgressReadRideRoute = (LinearLayout)getView().findViewById(R.id.linLayProgressReadRideRoute);
		mLinLayProgressReadRideRoute.setOnClickListener(null);//避免点击掉到下层
		
		updateRideDataHistory();
		
		ListView listViewRideData = (ListView)getView().findViewById(R.id.listViewRideData);
		listViewRideData.setAdapter(mRideDataListAdapter);
		listViewRideData.setOnItemLongClickListener(listViewRideDataOnItemLongClick);
		listViewRideData.setOnItemClickListener(listViewRideDataOnItemClick);
		
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
				listViewRideData,
				new SwipeDismissListViewTouchListener.DismissCallbacks()
				{
					
					// Header rows and positions past the end of the list cannot be swiped away.
					@Override
					public boolean canDismiss(int position)
					{
						if (mListHistoryRideData.size() <= position)
							return false;
						return mListHistoryRideData.get(position).mItemType != HISTORY_ITEM_TYPE.DATE_CATEGORY;
					}
					// Nothing is removed from mListHistoryRideData here; each swiped row is mapped
					// to its trip-history index and the activity is asked to confirm deletion.
					@Override
					public void onDismiss(ListView listView, int[] reverseSortedPositions)
					{
						for (int position : reverseSortedPositions)
						{
							int realPosition = mListHistoryRideData.get(position).miIndexForListRideData;
							showDeleteDialog(realPosition);
						}
					}
				});
		listViewRideData.setOnTouchListener(touchListener);
		listViewRideData.setOnScrollListener(touchListener.makeScrollListener());
		
		
		getView().findViewById(R.id.view_sync_bike_com).setOnClickListener(mBtnBCSyncOnClick);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.fragment_history, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Caches a ride row's child views in the row's tag, so recycled rows skip repeated
	 * findViewById calls.
	 */
	private class ItemViewHolder
	{
		public TextView txtDate, txtDevice, txtTitle, txtDistance, txtDuration;
		public ImageView imgViewShowDetail;
		
		public ItemViewHolder(View viewGroup)
		{
			txtDate = (TextView)viewGroup.findViewById(R.id.txtDate);
			txtDevice = (TextView)viewGroup.findViewById(R.id.txtDevice);
			txtTitle = (TextView)viewGroup.findViewById(R.id.txtTitle);
			txtDistance = (TextView)viewGroup.findViewById(R.id.txtDistance);
			txtDuration = (TextView)viewGroup.findViewById(R.id.txtDuration);
			imgViewShowDetail = (ImageView)viewGroup.findViewById(R.id.imgViewShowDetail);
		}
	}
	
	private enum HISTORY_ITEM_TYPE {DATE_CATEGORY, RIDE_DATA};
	/**
	 * One display row: a header carries only dateMonth, a ride row only miIndexForListRideData.
	 */
	private class HistoryRideDataListItem
	{
		public HISTORY_ITEM_TYPE mItemType;
		public String dateMonth;
		public int miIndexForListRideData;
	}
	
	public class HistoryRideDataListAdapter extends BaseAdapter
	{
		private LayoutInflater mLayoutInflater = LayoutInflater.from(mActivityMain);
	
		@Override
		public int getCount()
		{
			return mListHistoryRideData.size();
		}
	
		@Override
		public Object getItem(int position)
		{
			return null;
		}
	
		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Disabling header rows keeps them from reacting to clicks; out-of-range positions report
		 * disabled.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			if (position >= mListHistoryRideData.size())
				return false;
			return mListHistoryRideData.get(position).mItemType == HISTORY_ITEM_TYPE.DATE_CATEGORY ? false : super.isEnabled(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{			
			if (mListHistoryRideData.get(position).mItemType == HISTORY_ITEM_TYPE.DATE_CATEGORY)
			{
				// A recycled view that lacks txtYearAndMonth is a ride row, so a header layout is
				// inflated in its place.
				if (convertView == null)
					convertView = mLayoutInflater.inflate(R.layout.fragment_history_ride_data_list_item_date_category_head, null);
				else
					if (convertView.findViewById(R.id.txtYearAndMonth) == null)
						convertView = mLayoutInflater.inflate(R.layout.fragment_history_ride_data_list_item_date_category_head, null);

				TextView txtYearAndMonth = (TextView)convertView.findViewById(R.id.txtYearAndMonth);
				HistoryRideDataListItem item = mListHistoryRideData.get(position);
				txtYearAndMonth.setText(item.dateMonth);
			
				// Clearing the tag marks this view as a header, so the ride branch will not reuse
				// it as a holder.
				convertView.setTag(null);
			}
			else
			{
				ItemViewHolder itemHolder;
				if (convertView == null)
				{
					convertView = mLayoutInflater.inflate(R.layout.fragment_history_ride_data_list_item, null);
					itemHolder = new ItemViewHolder(convertView);
					convertView.setTag(itemHolder);
				}
				else
				{
					itemHolder = (ItemViewHolder) convertView.getTag();
					// A null tag means the recycled view was a header, so a fresh ride-row layout
					// is needed.
					if (itemHolder == null)
					{
						convertView = mLayoutInflater.inflate(R.layout.fragment_history_ride_data_list_item, null);
						itemHolder = new ItemViewHolder(convertView);
						convertView.setTag(itemHolder);
					}
				}
				
				// Truncates rather than rounds, with at least one integer digit: 12.349 shows as
				// "12.34" and 0.5 as "0.50".
				DecimalFormat dfDistance = new DecimalFormat("####0.00");
				dfDistance.setRoundingMode(RoundingMode.DOWN);
	            
                int iIndexForListRideData = mListHistoryRideData.get(position).miIndexForListRideData;
                TripData trip = mApp.getTripHistory(iIndexForListRideData);
                itemHolder.txtTitle.setText(trip.name);
                String strDatetime = UtilLocale.unixTimeToString(trip.endDate_unix, UtilLocale.DateFmt.MDHMa);
                itemHolder.txtDate.setText(strDatetime);
                itemHolder.txtDevice.setText(trip.deviceName);
                String strTime = UtilLocale.runtimeToString(trip.runTime_sec, UtilLocale.DateFmt.HMS_24);
                itemHolder.txtDuration.setText(strTime);

                if (mApp.isMetric())
					itemHolder.txtDistance.setText(dfDistance.format(trip.distance_km) + " " + mActivityMain.getString(R.string.distance_unit_km));
				else
					itemHolder.txtDistance.setText(dfDistance.format(UtilCVT.kmToMile(trip.distance_km)) + " " + mActivityMain.getString(R.string.distance_unit_mile));
                
				// The click and long-click listeners read this tag to find which trip the row
				// shows.
				itemHolder.txtDate.setTag(iIndexForListRideData);
				itemHolder.imgViewShowDetail.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
	
	
	/**
	 * Appends rows for every trip in history order, counting i as each trip's index. A header is
	 * added whenever the trip's begin month or year differs from the previous trip's. For example,
	 * trips in March, March and April give [March header, ride 0, ride 1, April header, ride 2].
	 * Grouping therefore follows list order: trips that are not sorted by date can repeat a month
	 * header.
	 */
	private void readHistoryRideDataListItem()
	{
		int iItemDateCategoryYear = -1;
		int iItemDateCategoryMonth = -1;
		int i = 0;
		ArrayList<TripData> tripList = mApp.getTripHistoryList();
		for (TripData tripD: tripList)
		{
			UtilCalendar cal = new UtilCalendar(tripD.beginDate_unix, null);
			
			int m = cal.get(Calendar.MONTH);
			int y = cal.get(Calendar.YEAR);
			
			if ((m != iItemDateCategoryMonth) || (y != iItemDateCategoryYear))
			{
				Date date = new Date(cal.getTimeInMillis());
				String strDatetime = UtilLocale.dateToString(date, UtilLocale.DateFmt.YM);
				
				HistoryRideDataListItem item = new HistoryRideDataListItem();
				item.mItemType = HISTORY_ITEM_TYPE.DATE_CATEGORY;
				item.dateMonth = strDatetime;
				mListHistoryRideData.add(item);
				
				iItemDateCategoryYear  = y;
				iItemDateCategoryMonth = m;
			}
			
			HistoryRideDataListItem item = new HistoryRideDataListItem();
			item.mItemType = HISTORY_ITEM_TYPE.RIDE_DATA;
			item.miIndexForListRideData = i++;
			mListHistoryRideData.add(item);
		}
	}
	
	/**
	 * Reuses the existing list so the adapter keeps the same backing object. If mApp is null or
	 * has no trip list, the rows stay cleared and the totals and adapter are left untouched.
	 */
	public void updateRideDataHistory()
	{
		if (mListHistoryRideData == null)
			mListHistoryRideData = new ArrayList<HistoryRideDataListItem>();
		else
			mListHistoryRideData.clear();

		// With no trips the row list stays empty, and the totals show zero.
		if (mApp != null && mApp.getTripHistoryList() != null)
		{
			readHistoryRideDataListItem();
			
			int iTotalTimeInSecond = 0;
			double dTotalDistanceInKm = 0;
			for (TripData trip_data : mApp.getTripHistoryList())
			{
				iTotalTimeInSecond += trip_data.runTime_sec;
				dTotalDistanceInKm += trip_data.distance_km;
			}
			// One-element arrays serve as out-parameters that the hour/minute/second split fills
			// in.
			int[] hour = new int[1], minute = new int[1], second = new int[1];
			mApp.separateTimeInSecondToHourMinuteSecond(iTotalTimeInSecond, hour, minute, second);
			mTxtTotalRideTime.setText(hour[0] + " " + getString(R.string.unit_hour) + " " + minute[0] + getString(R.string.unit_minute) + " " + second[0] + getString(R.string.unit_second));
			
			DecimalFormat dfDistance = new DecimalFormat("####0.00");
			dfDistance.setRoundingMode(RoundingMode.DOWN);
			if (mApp.isMetric())
				mTxtTotalRideDistance.setText(dfDistance.format(dTotalDistanceInKm) + " " + getString(R.string.distance_unit_km));
			else
				mTxtTotalRideDistance.setText(dfDistance.format(UtilCVT.kmToMile(dTotalDistanceInKm)) + " " + getString(R.string.distance_unit_mile));

			if (mRideDataListAdapter != null)
				mRideDataListAdapter.notifyDataSetChanged();
		}
	}
	
	private LinearLayout mLinLayProgressReadRideRoute;
	
	/**
	 * Needs onActivityCreated to have run first, which assigns the overlay.
	 */
	public void showProgressReadRideRoute()
	{
		mLinLayProgressReadRideRoute.setVisibility(View.VISIBLE);
	}
	
	public void hideProgressReadRideRoute()
	{
		mLinLayProgressReadRideRoute.setVisibility(View.GONE);
	}
	
 	private AdapterView.OnItemClickListener listViewRideDataOnItemClick = new AdapterView.OnItemClickListener()
 	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Only ride rows carry a trip index in this tag; when the row has no txtDate view, the
			// click is ignored.
			View v = view.findViewById(R.id.txtDate);
			if (v != null)
				mActivityMain.showRideDataDetail((Integer)v.getTag());
		}
 	};
 	
 	private AdapterView.OnItemLongClickListener listViewRideDataOnItemLongClick = new AdapterView.OnItemLongClickListener()
 	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			View v = view.findViewById(R.id.txtDate);
			if (v != null)
			{
				int index = (Integer)v.getTag();
				showEditDialog(index);
			}
			// Returning true consumes the long press on every row, header rows included, so no
			// regular click follows it.
			return true;
		}

 	};

 	
	public void showEditDialog(int index)
	{
		mActivityMain.renameRideDataTitle(index);
	}
	
	public void showDeleteDialog(int index)
	{
		mActivityMain.showDeleteDialog(index);
	}

	
	private View.OnClickListener mBtnBCSyncOnClick = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View arg0)
		{
			if (mActivityMain != null)
				mActivityMain.syncBikeComputer();
		}
	};
}
