/*
 * Shows and edits a bike computer's settings held in one BikeComData record. show() copies the
 * record into the views: a live date and time clock, an odometer in kilometres or miles, ride time
 * as hours, minutes and seconds, the heart-rate and cadence zone values, and two wheel
 * circumferences. Taps on the zone and wheel texts go to the listener with the value held for
 * them, and updatePZ and updateWheel store and display a new value. Save writes the fields back
 * into the same mData object that show() received, so show() must run first; it then calls
 * onBCSave and hides the panel.
 */
package com.talnovik.panobike.ui;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrenor.util.UtilCVT;
import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.R;
import com.talnovik.panobike.data.BikeComData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AccBCPanel implements View.OnClickListener{
	
	private OnAccBCPressedListener mListener;
	public enum AccBCPress {
		Unknown,
		PZ_HRM,
		PZ_CADENCE,
		WHEEL_BIKE_A,
		WHEEL_BIKE_B,
	}
	public interface OnAccBCPressedListener{
		public void onBCPress(AccBCPress press, int curValue);
		public void onBCSave(BikeComData data);
	}
	public void setListener(OnAccBCPressedListener listener){
		mListener = listener;
	}
	
	private ActivityMain mActivity;
	private Handler mHandler;
	private View mPanel;
	/**
	 * Chooses 12- or 24-hour clock text; tapping the time flips it, and Save stores it as is24Hr.
	 */
	private static final int TIMEFMT_12 = 0;
	private static final int TIMEFMT_24 = 1;
	private int mTimeFmt = TIMEFMT_24;
	private TextView mTextDate;
	private TextView mTextTime;
	private static final int METRIC = 0;
	private static final int IMPERIAL = 1;
	/**
	 * Names the unit the odometer boxes are in now, so getODO reads them in that unit; updateODO
	 * changes it only after the boxes are rewritten.
	 */
	private int mUnit = METRIC;
	private RadioGroup mRGUnit;
	private RadioButton mRBMetric;
	private RadioButton mRBImperial;
	private EditText mODOInt;
	private EditText mODOFloat;
	private TextView mODOUnit;
	/**
	 * Odometer in metres, the common value carried between unit switches and written out on Save.
	 */
	private long mODOMeter;
	private EditText mArtHr;
	private EditText mArtMin;
	private EditText mArtSec;
	private TextView mTextPZHR;
	private TextView mTextPZCad;
	private TextView mTextBike1;
	private TextView mTextBike2;
	private Button mBtnBCSave;
	
	private BikeComData mData;
	/**
	 * Zone and wheel values, in the units shown, that are handed to the listener on tap and saved;
	 * wheels are in millimetres.
	 */
	private int mHR;
	private int mCad;
	private int mBike1Wheel;
	private int mBike2Wheel;
	
	public AccBCPanel(ActivityMain activity,View rootView){
		
		mActivity = activity;
		mHandler = new Handler();
		mPanel = rootView.findViewById(R.id.layout_acc_bc);
		mPanel.setVisibility(View.GONE);
		
		mTextDate = (TextView)rootView.findViewById(R.id.text_bc_date);
		mTextTime = (TextView)rootView.findViewById(R.id.text_bc_time);
		mTextTime.setOnClickListener(this);
		
		mRGUnit = (RadioGroup)rootView.findViewById(R.id.rg_bc_unit);
		// Passing -1 clears the selection, so no unit shows as chosen until show() checks one.
		mRGUnit.check(-1);
		mRBMetric = (RadioButton)rootView.findViewById(R.id.rb_unit_metric);
		mRBMetric.setOnClickListener(this);
		mRBImperial = (RadioButton)rootView.findViewById(R.id.rb_unit_imperial);
		mRBImperial.setOnClickListener(this);
		
		mODOInt = (EditText)rootView.findViewById(R.id.acc_bc_odo_int);
		mODOFloat = (EditText)rootView.findViewById(R.id.acc_bc_odo_float);
		mODOUnit = (TextView)rootView.findViewById(R.id.acc_bc_odo_unit);
		
		mArtHr = (EditText)rootView.findViewById(R.id.acc_bc_art_hr);
		mArtMin = (EditText)rootView.findViewById(R.id.acc_bc_art_min);
		mArtSec = (EditText)rootView.findViewById(R.id.acc_bc_art_sec);
		
		mTextPZHR = (TextView)rootView.findViewById(R.id.text_bc_bpm);
		mTextPZHR.setOnClickListener(this);
		mTextPZCad = (TextView)rootView.findViewById(R.id.text_bc_rpm);
		mTextPZCad.setOnClickListener(this);
		mTextBike1 = (TextView)rootView.findViewById(R.id.text_bc_bikea);
		mTextBike1.setOnClickListener(this);
		mTextBike2 = (TextView)rootView.findViewById(R.id.text_bc_bikeb);
		mTextBike2.setOnClickListener(this);
		
		mBtnBCSave = (Button)rootView.findViewById(R.id.btn_bc_save);
		mBtnBCSave.setOnClickListener(this);
	}
	
	public void show(BikeComData data){
		
		mPanel.setVisibility(View.VISIBLE);
		mActivity.getActionBar().setHomeButtonEnabled(false);
		
		// The date and time text is first filled one second after show(). The runnable keeps
		// rescheduling itself only while the panel is visible, and a chain still pending from an
		// earlier show() is dropped.
		mHandler.removeCallbacks(mRunnableUpdateTime);
		mHandler.postDelayed(mRunnableUpdateTime, 1000);
		
		mData = data;
		// Any value other than 1 counts as 12-hour or imperial.
		mTimeFmt = (data.is24Hr == 1)?TIMEFMT_24:TIMEFMT_12;
		mUnit = (data.isMetric == 1)?METRIC:IMPERIAL;
		// The radio must be checked before updateODO, which picks the unit from the checked button
		// rather than from mUnit.
		mRGUnit.check((data.isMetric == 1)?R.id.rb_unit_metric:R.id.rb_unit_imperial);		
		
		mODOMeter = data.odoInMeter;
		updateODO();
		
		// Hours are not wrapped: 3725 s shows seconds 5, then 62 min gives minutes 2 and hours 1.
		long artIn = data.artInSec;		
		mArtSec.setText(Long.toString(artIn%60));artIn/=60;
		mArtMin.setText(Long.toString(artIn%60));artIn/=60;
		mArtHr.setText(Long.toString(artIn));
		
		updatePZ(AccBCPress.PZ_HRM,data.heartRateZone);
		updatePZ(AccBCPress.PZ_CADENCE,data.cadenceZone);
		// The record stores circumference in thousandths of the millimetre figure shown, so 2.096
		// becomes 2096, rounded to the nearest millimetre.
		updateWheel(AccBCPress.WHEEL_BIKE_A,Math.round(1000*data.bike1Circum));
		updateWheel(AccBCPress.WHEEL_BIKE_B,Math.round(1000*data.bike2Circum));
	}
	
	/**
	 * An empty box counts as 0. Any other non-numeric or out-of-range text makes Integer.parseInt
	 * throw NumberFormatException; the boxes take only as many digits as fit, also once they are
	 * multiplied into metres or seconds.
	 */
	private int stringToInteger(String str){
		
		int ret = 0;
		if(!str.equals("")){			
			ret = Integer.parseInt(str);
		}
		
		return ret;
	}

	private void getODO(){
		
		int odoInt = stringToInteger(mODOInt.getText().toString());
		int odoFloat = stringToInteger(mODOFloat.getText().toString());
		
		if(mUnit == METRIC){
			// The fraction box holds metres, so "12" and "345" give 12345 m, and "5" means 5 m,
			// not half a kilometre.
			mODOMeter = odoInt*1000 + odoFloat;
		}else if(mUnit == IMPERIAL){
			// The fraction box holds thousandths of a mile, so "3" and "500" convert 3.5 miles to
			// kilometres.
			double dKm = UtilCVT.mileToKm((double)odoInt + (double)odoFloat/1000);
			mODOMeter = UtilCVT.doubleToInt(1000*dKm);
		}
	}
	
	private void updateODO(){
		
		// On a radio tap this is already the new choice while mUnit still names the old one, which
		// lets getODO read the boxes in the old unit first.
		if(mRGUnit.getCheckedRadioButtonId() == R.id.rb_unit_metric){
			
			// 12345 m shows as "12" and "345"; 12005 m shows "12" and "5", and getODO reads that
			// back as 5 m.
			mODOInt.setText(Long.toString(mODOMeter/1000));
			mODOFloat.setText(Long.toString(mODOMeter%1000));
			mODOUnit.setText(R.string.distance_unit_km);
			mUnit = METRIC;
			
		}else{
			
			double dMile = UtilCVT.kmToMile((double)mODOMeter/1000);
			// The whole miles go in the first box and the remainder as thousandths in the second,
			// matching what getODO expects.
			int mile = (int)dMile;
			double mileFloat = dMile - mile;
			
			mODOInt.setText(Integer.toString(mile));
			int odoFloat = UtilCVT.doubleToInt(1000*mileFloat);
			mODOFloat.setText(Integer.toString(odoFloat));
			mODOUnit.setText(R.string.distance_unit_mile);
			mUnit = IMPERIAL;
		}
	}
	
	public void hide(){
		mPanel.setVisibility(View.GONE);
		mActivity.getActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public void onClick(View v) {

		if(v == null){
			return;
		}
		
		if(v == mTextTime){
			
			// The text is rewritten at once rather than on the next clock tick.
			mTimeFmt = (mTimeFmt == TIMEFMT_24)?TIMEFMT_12:TIMEFMT_24;
			updateTimeText();
		
		}else if(v == mRBMetric){
			
			// Read the boxes in the old unit, then redisplay them in the newly checked one;
			// tapping the unit already selected reads and rewrites the same unit.
			getODO();
			updateODO();
			
		}else if(v == mRBImperial){
			
			getODO();
			updateODO();	
			
		}else if(v == mTextPZHR){
			
			if(mListener != null){
				mListener.onBCPress(AccBCPress.PZ_HRM, mHR);
			}
			
		}else if(v == mTextPZCad){
			
			if(mListener != null){
				mListener.onBCPress(AccBCPress.PZ_CADENCE,mCad);
			}
			
		}else if(v == mTextBike1){
			
			if(mListener != null){
				mListener.onBCPress(AccBCPress.WHEEL_BIKE_A,mBike1Wheel);
			}
			
		}else if(v == mTextBike2){
			
			if(mListener != null){
				mListener.onBCPress(AccBCPress.WHEEL_BIKE_B,mBike2Wheel);
			}
			
		}else if(v == mBtnBCSave){
			
			// With no listener nothing is written back and the panel stays open.
			if(mListener != null){
				
				// mUnit, not the radio, decides what is saved; the two agree after any unit tap.
				mData.isMetric = (mUnit == METRIC)?1:0;
				mData.is24Hr = (mTimeFmt == TIMEFMT_24)?1:0;
				
				// This reverses the scaling in show(): 2096 becomes 2.096.
				mData.bike1Circum = mBike1Wheel/1000.0f;
				mData.bike2Circum = mBike2Wheel/1000.0f;
				
				int artHr = stringToInteger(mArtHr.getText().toString());
				int artMin = stringToInteger(mArtMin.getText().toString());
				int artSec = stringToInteger(mArtSec.getText().toString());
				// 1 h, 2 min and 5 s give 3725 s.
				mData.artInSec = artHr*3600+artMin*60+artSec; 
				
				// The boxes are read again, so edits since the last unit switch are kept.
				getODO();
				mData.odoInMeter = mODOMeter;				
				
				mData.heartRateZone = mHR;
				mData.cadenceZone = mCad;
				mListener.onBCSave(mData);
				
				hide();
			}
		}
	}

	private void updateTimeText(){
		
		Date d = new Date();
		
		// One formatter serves both texts: first the date pattern, then the time pattern, both
		// applied to the same instant.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy MMM d",Locale.getDefault());
		mTextDate.setText(formatter.format(d));
		
		formatter.applyPattern((mTimeFmt==TIMEFMT_24)?"HH:mm:ss":"hh:mm:ss a");
		mTextTime.setText(formatter.format(d));
	}
	
	// Refreshes the clock every second while the panel is visible
	private Runnable mRunnableUpdateTime = new Runnable(){

		@Override
		public void run() {
			
			updateTimeText();
			// Once the panel is hidden the chain stops after one more update, and the next show()
			// starts it again.
			if(mPanel.getVisibility() == View.VISIBLE){
				mHandler.postDelayed(mRunnableUpdateTime, 1000);	
			}
		}
		
	};
	
	/**
	 * Only the two zone values are handled; any other press is logged and ignored.
	 */
	public void updatePZ(AccBCPress press, int curValue){
		
		switch( press ){
			
		case PZ_HRM:			
			mHR = curValue;
			mTextPZHR.setText(Integer.toString(mHR) + " " + 
							mActivity.getResources().getString(R.string.hrm_unit_bpm));			
			break;
			
		case PZ_CADENCE:			
			mCad = curValue;
			mTextPZCad.setText(Integer.toString(mCad) + " " + 
							 mActivity.getResources().getString(R.string.cadence_unit_rpm));			
			break;
			
		default:
			UtilDBG.e("updatePZ, unexpected press");
			break;
		}
	}
	
	public void updateWheel(AccBCPress press, int curValue){
		
		// Every wheel value gets the millimetre unit text as a suffix.
		String strUnit = " " + mActivity.getResources().getString(R.string.acc_millimeter);
		
		switch( press ){
		
		case WHEEL_BIKE_A:			
			mBike1Wheel = curValue;
			mTextBike1.setText(Integer.toString(mBike1Wheel) + strUnit);
			break;
			
		case WHEEL_BIKE_B:			
			mBike2Wheel = curValue;
			mTextBike2.setText(Integer.toString(mBike2Wheel) + strUnit);
			break;
			
		default:
			UtilDBG.e("updateWheel, unexpected press");
			break;
		}
	}
}
