/*
 * Bottom picker panel that edits either a numeric alert threshold or a bike wheel circumference,
 * depending on the AccPickerType passed to show. show records the type, sets the title and makes
 * one picker visible. onDoneClicked reads that picker and reports the value and an index through
 * OnAccessoriesChangedListener. onHideAnimFinish hides every picker again, so the next show starts
 * from a blank panel. A wheel is chosen in up to two steps: a list whose first entry is Custom and
 * whose other entries map to the settings table, then, if Custom is confirmed, a thousands wheel
 * and a three-digit wheel. mPickerType is shared between show and onDoneClicked, so show must run
 * first.
 */
package com.talnovik.panobike.ui;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belrenor.util.UtilCVT;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.R;

public class AccPickerPanel extends PickerPanel {
	private ActivityMain mActivity;	
	/**
	 * Set by show and read by onDoneClicked to choose which picker's value to report; it is null
	 * until the first show.
	 */
	private AccPickerType mPickerType;
	
	private NumberPicker mPickerNumber;
	private TextView mTextNumberDescription;
	private NumberPicker mPickerWheel;
	/**
	 * Container for the two custom wheels, shown in place of mPickerWheel once Custom is
	 * confirmed.
	 */
	private View mWheelCustom;
	private NumberPicker mPickerWheelCustomInteger;
	private NumberPicker mPickerWheelCustomDecimal;
	
	public enum AccPickerType {
		Unknown,
		AppPowerzoneHRM,
		AppPowerzoneCadence,
		BCPowerzoneHRM,
		BCPowerzoneCadence,
		CSCBikeWheel,
		BCBike1Wheel,
		BCBike2Wheel,		
	}
	
	public interface OnAccessoriesChangedListener {
		/**
		 * value is the threshold or the circumference; index is -1 for thresholds, 0 for a custom
		 * circumference and the 1-based list position for a table entry.
		 */
		public void onPickerDone(AccPickerType type, int value, int index);
	}
	
	private OnAccessoriesChangedListener mListener;
	public void setListener(OnAccessoriesChangedListener listener) {
		mListener = listener;
	}
	
	public AccPickerPanel(ActivityMain activity, View rootView) {
		super(rootView);
		mActivity = activity;
		
		// Setup view
		mPickerNumber = (NumberPicker) rootView.findViewById(R.id.picker_number);
		mPickerNumber.setVisibility(View.GONE);
		mTextNumberDescription = (TextView) rootView.findViewById(R.id.text_picker_number_description);
		mTextNumberDescription.setVisibility(View.GONE);
		
		mPickerWheel = (NumberPicker) rootView.findViewById(R.id.picker_wheel);
		mPickerWheel.setVisibility(View.GONE);
		mWheelCustom = rootView.findViewById(R.id.picker_wheel_custom);
		mPickerWheelCustomInteger = (NumberPicker) rootView.findViewById(R.id.picker_wheel_custom_integer);
		mPickerWheelCustomDecimal = (NumberPicker) rootView.findViewById(R.id.picker_wheel_custom_decimal);
		mWheelCustom.setVisibility(View.GONE);
		// The custom wheels get their ranges and labels once here, while the list picker's labels
		// are set again on each show because onHideAnimFinish clears them.
		setupPickerWheelCustom();
	}
	
	/**
	 * defVal is narrowed to int, and index (a list position saved from an earlier pick) is used
	 * only for wheel types; an Unknown type shows the base panel with no picker visible.
	 */
	public void show(AccPickerType type, long defVal, int index) {
		super.show();
		mPickerType = type;
		
		switch (type) {
		case AppPowerzoneHRM:
		case BCPowerzoneHRM:
			mTextTitle.setText(R.string.acc_powerzone);
			mTextNumberDescription.setText(R.string.dialog_power_zones_setting_heart_rate_alert_threshold_unit_bpm);
			mTextNumberDescription.setVisibility(View.VISIBLE);
			initPickerNumber((int) defVal, 0, 255);
			break;
			
		case AppPowerzoneCadence:
		case BCPowerzoneCadence:
			mTextTitle.setText(R.string.acc_powerzone);
			mTextNumberDescription.setText(R.string.dialog_power_zones_setting_cadence_alert_threshold_unit_rpm);
			mTextNumberDescription.setVisibility(View.VISIBLE);
			initPickerNumber((int) defVal, 0, 255);
			break;
			
		case CSCBikeWheel:
		case BCBike1Wheel:
		case BCBike2Wheel:
			mTextTitle.setText("");
			initPickerWheel((int) defVal, index);
			break;
			
		default:
			break;
		}
	}	
	
	/**
	 * Bounds are set before the value because NumberPicker keeps its value inside the current
	 * range, so setting the value first could clamp it to the old range.
	 */
	private void initPickerNumber(int defVal, int min, int max) {
		mPickerNumber.setMinValue(min);
		mPickerNumber.setMaxValue(max);
		mPickerNumber.setValue(defVal);
		mPickerNumber.setWrapSelectorWheel(false);
		mPickerNumber.setVisibility(View.VISIBLE);
	}
	
	/**
	 * One table row: the text shown in the list and the circumference reported when that row is
	 * picked.
	 */
	private class Circum {
		String strReadme;
		int value;
		Circum(String readme, int value) {
			strReadme = readme;
			this.value = value;
		}
	}
	
	// Wheel menu
	private final Circum[] settings = {
	// (Nominal Code - Actual Size) Circum
		new Circum("47-203 (12x1.75) 935mm", 935),
		new Circum("54-203 (12x1.95) 940mm", 940),
		new Circum("40-254 (14x1.50) 1020mm", 1020),
		new Circum("47-254 (14x1.75) 1055mm", 1055),
		new Circum("40-305 (16x1.50) 1185mm", 1185),
		new Circum("47-305 (16x1.75) 1195mm", 1195),
		new Circum("54-305 (16x2.00) 1245mm", 1245),
		new Circum("28-349 (16x1-1/8) 1290mm", 1290),
		new Circum("37-349 (16x1-3/8) 1300mm", 1300),
		new Circum("32-369 (17x1-1/4) 1340mm", 1340),
		new Circum("40-355 (18x1.50) 1340mm", 1340),
		new Circum("47-355 (18x1.75) 1350mm", 1350),
		new Circum("32-406 (20x1.25) 1450mm", 1450),
		new Circum("35-406 (20x1.35) 1460mm", 1460),
		new Circum("40-406 (20x1.50) 1490mm", 1490),
		new Circum("47-406 (20X1.75) 1515mm", 1515),
		new Circum("50-406 (20x1.95) 1565mm", 1565),
		new Circum("28-451 (20x1-1/8) 1545mm", 1545),
		new Circum("37-451 (20x1-3/8) 1615mm", 1615),
		new Circum("37-501 (22x1-3/8) 1770mm", 1770),
		new Circum("40-501 (22x1-1/2) 1785mm", 1785),
		new Circum("47-507 (24x1.75) 1890mm", 1890),
		new Circum("50-507 (24x2.00) 1925mm", 1925),
		new Circum("54-507 (24x2.125) 1965mm", 1965),
		new Circum("25-520 (24x1) 1753mm", 1753),
		new Circum("(24x3/4) 1785mm", 1785),
		new Circum("28-540 (24x1-1/8) 1795mm", 1795),
		new Circum("32-540 (24x1-1/4) 1905mm", 1905),
		new Circum("25-559 (26x1) 1913mm", 1913),
		new Circum("32-559 (26x1.25) 1950mm", 1950),
		new Circum("37-559 (26x1.40) 2005mm", 2005),
		new Circum("40-559 (26x1.50) 2010mm", 2010),
		new Circum("47-559 (26x1.75) 2023mm", 2023),
		new Circum("50-559 (26x1.95) 2050mm", 2050),
		new Circum("54-559 (26x2.10) 2068mm", 2068),
		new Circum("57-559 (26x2.125) 2070mm", 2070),
		new Circum("58-559 (26x2.35) 2083mm", 2083),
		new Circum("75-559 (26x3.00) 2170mm", 2170),
		new Circum("28-590 (26x1-1/8) 1970mm", 1970),
		new Circum("37-590 (26x1-3/8) 2068mm", 2068),
		new Circum("37-584 (26x1-1/2) 2100mm", 2100),
		new Circum("(650C Tubuler 26x7/8) 1920mm", 1920),
		new Circum("20-571 (650x20C) 1938mm", 1938),
		new Circum("23-571 (650x23C) 1944mm", 1944),
		new Circum("25-571 (650x25C 26x1) 1952mm", 1952),
		new Circum("40-590 (650x38A) 2125mm", 2125),
		new Circum("40-584 (650x38B) 2105mm", 2105),
		new Circum("25-630 (27x1) 2145mm", 2145),
		new Circum("28-630 (27x1-1/8) 2155mm", 2155),
		new Circum("32-630 (27x1-1/4) 2161mm", 2161),
		new Circum("37-630 (27x1-3/8) 2169mm", 2169),
		new Circum("18-622 (700x18C) 2070mm", 2070),
		new Circum("19-622 (700x19C) 2080mm", 2080),
		new Circum("20-622 (700x20C) 2086mm", 2086),
		new Circum("23-622 (700x23C) 2096mm", 2096),
		new Circum("25-622 (700x25C) 2105mm", 2105),
		new Circum("28-622 (700x28C) 2136mm", 2136),
		new Circum("30-622 (700x30C) 2146mm", 2146),
		new Circum("32-622 (700x32C) 2155mm", 2155),
		new Circum("(700C Tubuler) 2130mm", 2130),
		new Circum("35-622 (700x35C) 2168mm", 2168),
		new Circum("38-622 (700x38C) 2180mm", 2180),
		new Circum("40-622 (700x40C) 2200mm", 2200),
		new Circum("42-622 (700x42C) 2224mm", 2224),
		new Circum("44-622 (700x44C) 2235mm", 2235),
		new Circum("45-622 (700x45C) 2242mm", 2242),
		new Circum("47-622 (700x47C) 2268mm", 2268),
		new Circum("54-622 (29x2.1) 2288mm", 2288),
		new Circum("60-622 (29x2.3) 2326mm", 2326),
	};
	
	
	/**
	 * Builds the list labels so that position 0 is the Custom entry and position k shows
	 * settings[k-1], which gives the picker one more slot than the table has rows.
	 */
	private void setupPickerWheel() {
		String[] displays = new String[settings.length + 1];
		displays[0] = mActivity.getResources().getString(R.string.acc_wheel_setting_custom);
		
		for (int i = 0; i < settings.length; i++) {
			displays[i + 1] = settings[i].strReadme;
		}
		
		mPickerWheel.setMinValue(0);
		mPickerWheel.setMaxValue(settings.length);
		mPickerWheel.setDisplayedValues(displays);
		mPickerWheel.setWrapSelectorWheel(false);
	}
	
	/**
	 * A custom value is split into an integer wheel from 0 to 2 and a decimal wheel from 0 to 999
	 * with dot-prefixed labels; onDoneClicked recombines them as integer * 1000 + decimal, so the
	 * largest custom value is 2999.
	 */
	private void setupPickerWheelCustom() {
		mPickerWheelCustomInteger.setMinValue(0);
		mPickerWheelCustomInteger.setMaxValue(2);
		mPickerWheelCustomInteger.setWrapSelectorWheel(false);
		
		String[] displaysDecimal = new String[1000];
		for (int i = 0; i < displaysDecimal.length; i++) {
			displaysDecimal[i] = "." + UtilCVT.intToStringLeadingZero(i, 3);
		}
		mPickerWheelCustomDecimal.setMinValue(0);
		mPickerWheelCustomDecimal.setMaxValue(999);
		mPickerWheelCustomDecimal.setDisplayedValues(displaysDecimal);
		mPickerWheelCustomDecimal.setWrapSelectorWheel(false);
	}
	
	/**
	 * Picks the list position for wheel: the saved index wins when its row still holds that value,
	 * which keeps the right row among duplicate values such as the two 1340 rows; otherwise the
	 * first matching row is used, and with no match position 0 (Custom) is selected.
	 */
	private void initPickerWheel(int wheel, int index) {
		int iValue = 0;
		
		if (index > 0 && index <= settings.length && wheel == settings[index - 1].value) {
			// Read value is correct
			iValue = index;
		}
		
		if (iValue == 0) {
			// Scan whole table to match value
			for (int i = 0; i < settings.length; i++) {
				if (wheel == settings[i].value) {
					iValue = i + 1;
					break;
				}
			}
		}
		
		setupPickerWheel();
		mPickerWheel.setValue(iValue);
		mPickerWheel.setVisibility(View.VISIBLE);
		
		// When no row matched, the custom wheels are preloaded from wheel, e.g. 2345 gives 2 and
		// .345; otherwise they start at 1.000.
		mPickerWheelCustomInteger.setValue(iValue == 0 ? wheel / 1000 : 1);
		mPickerWheelCustomDecimal.setValue(iValue == 0 ? wheel % 1000 : 0);
	}
	
	@Override
	protected void onHideAnimFinish() {
		super.onHideAnimFinish();
		// Resets every picker so the next show reveals only the one its type needs.
		mPickerNumber.setVisibility(View.GONE);
		mTextNumberDescription.setVisibility(View.GONE);
		mPickerWheel.setVisibility(View.GONE);
		// Labels are cleared here, and setupPickerWheel sets them again before the next wheel
		// pick.
		mPickerWheel.setDisplayedValues(null);
		mWheelCustom.setVisibility(View.GONE);
		mActivity.getActionBar().setHomeButtonEnabled(true);
	}
	

	@Override
	protected void onDoneClicked() {
		// With no listener nothing is reported and the panel stays open.
		if (mListener != null) {
			boolean bHide = true;
			
			switch (mPickerType) {
			case AppPowerzoneHRM:
			case BCPowerzoneHRM:
			case AppPowerzoneCadence:
			case BCPowerzoneCadence:
				mListener.onPickerDone(mPickerType, mPickerNumber.getValue(), -1);
				break;
				
			case CSCBikeWheel:
			case BCBike1Wheel:
			case BCBike2Wheel:
				if (mPickerWheel.getVisibility() == View.VISIBLE) {
					int wheel = mPickerWheel.getValue();
					// Custom chosen: this first Done only swaps the list for the custom wheels and
					// keeps the panel open; a second Done takes the custom branch below.
					if (wheel == 0) {
						bHide = false;
						mPickerWheel.setVisibility(View.GONE);
						mWheelCustom.setVisibility(View.VISIBLE);
					} else {
						// Reports the table circumference and the 1-based list position, which
						// initPickerWheel can reuse later as its index.
						mListener.onPickerDone(mPickerType, settings[wheel - 1].value, wheel);
					}
				} else {
					// Custom mode
					int iInteger = mPickerWheelCustomInteger.getValue();
					int iDecimal = mPickerWheelCustomDecimal.getValue();
					// Index 0 marks a custom value, e.g. wheels 2 and .096 give 2096.
					mListener.onPickerDone(mPickerType, iInteger * 1000 + iDecimal, 0);
				}
				break;
			}
			
			if (bHide) {
				hide();
			}
		}
	}

}
