/*
 * Panel with a date picker and a time picker that reports the chosen moment as a Calendar.
 * show(isStart) records whether the start or the end time is being edited, and onDoneClicked
 * passes that flag back with the picked date and time, then hides the panel.
 */
package com.talnovik.panobike.ui;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.belrenor.util.UtilCalendar;
import com.talnovik.panobike.R;

import java.util.Calendar;

public class DateTimePickerPanel extends PickerPanel implements DatePicker.OnDateChangedListener {
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;

	public interface OnDateTimeChangedListener {
		public void onPickerDone(boolean isStart, Calendar cal);
	}
	
	/**
	 * This default applies if onDoneClicked runs before any show(isStart).
	 */
	private boolean mIsStartTime = true;
	
	private OnDateTimeChangedListener mListener;
	public void setListener(OnDateTimeChangedListener listener) {
		mListener = listener;
	}
	
	public DateTimePickerPanel(View rootView) {
		super(rootView);
		mDatePicker = (DatePicker) rootView.findViewById(R.id.picker_date);
		mTimePicker = (TimePicker) rootView.findViewById(R.id.picker_time);
	}
	
	public void show(boolean isStart) {
		super.show();
		mIsStartTime = isStart;
	}

	@Override
	protected void onDoneClicked() {
		// getMonth() is zero-based, and UtilCalendar takes a 1-based month. Seconds are always 0.
		UtilCalendar cal = new UtilCalendar(mDatePicker.getYear(),
				mDatePicker.getMonth() + 1,
				mDatePicker.getDayOfMonth(),
				mTimePicker.getCurrentHour(),
				mTimePicker.getCurrentMinute(),
				0, null);
		if (mListener != null)
			mListener.onPickerDone(mIsStartTime, cal);
		// The panel hides even when no listener is set.
		hide();
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
	}

}
