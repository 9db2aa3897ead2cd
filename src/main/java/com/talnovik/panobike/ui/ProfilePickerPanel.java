/*
 * Shows one profile picker at a time (birthday date, metric number, feet-and-inches height, or
 * pounds) and reports the chosen value to a listener. show() stores the picker type, sets the
 * title and unit label, and makes only the matching picker visible with a default value.
 * onDoneClicked() uses the same stored type to read that picker, turns imperial entries back into
 * centimetres or kilograms, calls the listener and hides the panel. onHideAnimFinish() hides every
 * picker again, so show() must run before Done for the type to be set.
 */
package com.talnovik.panobike.ui;

import java.util.Calendar;

import android.view.View;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belrenor.util.UtilCVT;
import com.belrenor.util.UtilCalendar;
import com.talnovik.panobike.R;

public class ProfilePickerPanel extends PickerPanel implements OnDateChangedListener {

	public enum ProfilePickerType {
		Unknown, Birthay, Height_CM, Height_FT, Weight_KG, Weight_LBS,
	}

	public interface OnProfileChangedListener {
		public abstract void onPickerDone(ProfilePickerType type, int value);

		public abstract void onPickerDone(int y, int m, int d);
	}

	private DatePicker mDatePicker;
	private NumberPicker mPickerNumber;
	private TextView mTextNumberDescription;
	private View mViewPickerHeightFT;
	private NumberPicker mPickerFt;
	private NumberPicker mPickerInch;

	private ProfilePickerType mPickerType;
	private OnProfileChangedListener mListener;

	public void setListener(OnProfileChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Every picker starts hidden so that show() only has to reveal the one it needs.
	 */
	public ProfilePickerPanel(View rootView) {
		super(rootView);

		mDatePicker = (DatePicker) rootView.findViewById(R.id.picker_birthday);
		mDatePicker.setVisibility(View.GONE);

		mPickerNumber = (NumberPicker) rootView.findViewById(R.id.picker_number);
		mPickerNumber.setVisibility(View.GONE);

		mTextNumberDescription = ((TextView) rootView
				.findViewById(R.id.text_number_description));
		mTextNumberDescription.setVisibility(View.GONE);

		mViewPickerHeightFT = rootView.findViewById(R.id.picker_height_ft);
		mViewPickerHeightFT.setVisibility(View.GONE);
		mPickerFt = (NumberPicker) mViewPickerHeightFT.findViewById(R.id.picker_ft);
		mPickerInch = (NumberPicker) mViewPickerHeightFT.findViewById(R.id.picker_inch);
	}

	/**
	 * Calendar.MONTH is zero-based, as DatePicker.init expects, so the month passes straight
	 * through. Changes are read only when Done is pressed, since onDateChanged does nothing.
	 */
	private void initPickerDate(long defVal) {
		UtilCalendar cal = new UtilCalendar(defVal, null);
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH);
		int h = cal.get(Calendar.DATE);
		mDatePicker.init(y, m, h, this);
		mDatePicker.setVisibility(View.VISIBLE);
	}

	private void initPickerNumber(int defVal, int min, int max) {
		mPickerNumber.setMinValue(min);
		mPickerNumber.setMaxValue(max);
		mPickerNumber.setValue(defVal);
		mPickerNumber.setVisibility(View.VISIBLE);
	}

	/**
	 * defVal is in centimetres. If the conversion gives 71 inches, the pickers show 71 / 12 = 5 ft
	 * and 71 % 12 = 11 in. The feet picker runs from 0 to 7.
	 */
	private void initPickerHeightFT(int defVal) {
		mPickerFt.setMinValue(0);
		mPickerFt.setMaxValue(7);
		mPickerInch.setMinValue(0);
		mPickerInch.setMaxValue(11);
		int inch = UtilCVT.doubleToInt(UtilCVT.cmToInch(defVal));
		mPickerFt.setValue(inch / 12);
		mPickerInch.setValue(inch % 12);
		mViewPickerHeightFT.setVisibility(View.VISIBLE);
	}

	/**
	 * Heights are given in centimetres and weights in kilograms, even for the FT and LBS pickers,
	 * which convert for display. Unknown shows the panel with no picker visible.
	 */
	public void show(ProfilePickerType type, long defVal) {
		show();
		mPickerType = type;
		switch (mPickerType) {
		case Birthay:
			mTextTitle.setText(R.string.birthday);
			initPickerDate(defVal);
			break;

		case Height_CM:
			mTextTitle.setText(R.string.height);
			mTextNumberDescription.setText(R.string.unit_cm);
			mTextNumberDescription.setVisibility(View.VISIBLE);
			initPickerNumber((int) defVal, 100, 250);
			break;

		case Height_FT:
			mTextTitle.setText(R.string.height);
			initPickerHeightFT((int) defVal);
			break;

		case Weight_KG:
			mTextTitle.setText(R.string.weight);
			mTextNumberDescription.setText(R.string.unit_kg);
			mTextNumberDescription.setVisibility(View.VISIBLE);
			initPickerNumber((int) defVal, 20, 250);
			break;
		// The kilogram default is converted to pounds, because this picker edits pounds in the
		// range 40 to 600.
		case Weight_LBS:
			int lbs = UtilCVT.doubleToInt(UtilCVT.kgToLb(defVal));
			mTextTitle.setText(R.string.weight);
			mTextNumberDescription.setText(R.string.unit_lbs);
			mTextNumberDescription.setVisibility(View.VISIBLE);
			initPickerNumber(lbs, 40, 600);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onHideAnimFinish() {
		super.onHideAnimFinish();
		mDatePicker.setVisibility(View.GONE);
		mPickerNumber.setVisibility(View.GONE);
		mTextNumberDescription.setVisibility(View.GONE);
		mViewPickerHeightFT.setVisibility(View.GONE);
	}

	@Override
	protected void onDoneClicked() {
		// Without a listener, Done neither reports a value nor hides the panel.
		if (mListener != null) {
			switch (mPickerType) {
			case Birthay:
				// The month comes from DatePicker.getMonth and is zero-based, so January is sent
				// as 0.
				mListener.onPickerDone(mDatePicker.getYear(), mDatePicker.getMonth(),
						mDatePicker.getDayOfMonth());
				break;
			case Height_CM:
			case Weight_KG:
				mListener.onPickerDone(mPickerType, mPickerNumber.getValue());
				break;
			case Height_FT:
				int ft = mPickerFt.getValue();
				int inch = mPickerInch.getValue();
				// The feet and inches are combined before converting. For example, 5 ft 11 in
				// becomes 71 inches, which is about 180 cm.
				int cm = UtilCVT.doubleToInt(UtilCVT.inchToCm(ft * 12 + inch));
				mListener.onPickerDone(mPickerType, cm);
				break;
			case Weight_LBS:
				int lbs = mPickerNumber.getValue();
				// The pound value is converted back to kilograms, so the listener always gets
				// weight in the same unit as the Weight_KG picker.
				int kg = UtilCVT.doubleToInt(UtilCVT.lbToKg(lbs));
				mListener.onPickerDone(mPickerType, kg);
				break;

			default:
				break;
			}

			hide();
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	}
}
