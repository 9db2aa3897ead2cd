/*
 * Edits one speed and cadence sensor record in place. show() binds the record, notes whether it is
 * new and clears the modified flag; renaming through a DlgEdit dialog and circumference changes
 * made through updateCircum change mSensor directly and set that flag. The circumference button
 * passes the current values to the listener, and the chosen value comes back through updateCircum.
 * Save and Delete give the listener the record with the new-sensor flag, plus the modified flag
 * for Save, and then hide the panel.
 */
package com.talnovik.panobike.ui;

import android.view.View;
import android.widget.Button;

import com.belrenor.util.UtilCVT;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.R;
import com.talnovik.panobike.data.SpdCadSensorData;

public class AccCSCPanel implements View.OnClickListener{

	private SpdCadSensorData mSensor;
	private ActivityMain mActivity;
	
	private View mPanel;
	private Button mBtnSave;
	private Button mBtnDelete;
	private Button mBtnCircum;
	private Button mBtnName;
	
	private OnAccCSCPressedListener mListener;

	/**
	 * Passed to the listener as isNew on Save and Delete.
	 */
	private boolean mInitSensor;
	/**
	 * Becomes true on any name edit or a real circumference change since the last show().
	 */
	private boolean mModified;
	
	public interface OnAccCSCPressedListener{
		public void onCSCSave(boolean isNew, SpdCadSensorData data,boolean modified);
		public void onCSCDelete(boolean isNew, SpdCadSensorData data);
		public void onCSCPressWheel(int curValue,int circumIndex);
	}
	public void setListener(OnAccCSCPressedListener listener){
		mListener = listener;
	}
	
	public AccCSCPanel(ActivityMain activity,View rootView){
		
		mActivity = activity;
		
		mPanel = rootView.findViewById(R.id.layout_acc_csc);
		mPanel.setVisibility(View.GONE);
		
		mBtnSave = (Button)rootView.findViewById(R.id.btn_csc_save);
		mBtnSave.setOnClickListener(this);
				
		mBtnDelete = (Button)rootView.findViewById(R.id.btn_csc_delete);
		mBtnDelete.setOnClickListener(this);
		
		mBtnCircum = (Button)rootView.findViewById(R.id.acc_csc_wheel_circum);
		mBtnCircum.setOnClickListener(this);
		
		mBtnName = (Button)rootView.findViewById(R.id.acc_csc_name);
		mBtnName.setOnClickListener(this);
	}
	
	public void show(SpdCadSensorData sensor,boolean bInitSensor){
		
		mPanel.setVisibility(View.VISIBLE);
		mActivity.getActionBar().setHomeButtonEnabled(false);
		
		mInitSensor = bInitSensor; 		
		mSensor = sensor;
		mModified = false;

		String strName = "";
		if(sensor != null){
			if(sensor.name != null){
				strName = sensor.name;
			}
		}
		
		mBtnName.setText(strName);
		updateBtnCircumText();
	}
	
	private void updateBtnCircumText(){
		
		// The stored value is scaled by 1000, so 2096 shows as 2.096 with three decimals; Save
		// stays disabled until the value is above zero.
		mBtnCircum.setText(UtilCVT.doubleToString(mSensor.circum/1000.0,3));
		mBtnSave.setEnabled((mSensor.circum > 0));
	}
	
	public void hide(){
		mPanel.setVisibility(View.GONE);
		mActivity.getActionBar().setHomeButtonEnabled(true);
	}
	
	public void updateCircum(int circum, int circumIndex){
		
		// Setting the same circumference and index again leaves the modified flag as it was, but
		// the button text is refreshed either way.
		if( (mSensor.circum != circum) || (mSensor.circumIndex != circumIndex) ){
			mSensor.circum = circum;
			mSensor.circumIndex = circumIndex;
			mModified = true;
		}
		
		updateBtnCircumText();
	}

	@Override
	public void onClick(View v) {
		
		if(v == null){
			return;
		}
		
		if(v == mBtnSave){
			
			if(mListener != null){
				// With no listener, Save and Delete do nothing and the panel stays open.
				mListener.onCSCSave(mInitSensor,mSensor,mModified);
				hide();
			}
			
		}else if(v == mBtnDelete){
			
			if(mListener != null){
				mListener.onCSCDelete(mInitSensor,mSensor);
				hide();
			}
			
		}else if(v == mBtnCircum){
			
			if(mListener != null){
				mListener.onCSCPressWheel(mSensor.circum,mSensor.circumIndex);
			}
			
		}else if(v == mBtnName){
			
			// A new dialog is built on every tap; confirming stores its text as the name and marks
			// the record modified, even if the text is unchanged.
			DlgEdit dlg = new DlgEdit(mActivity);
			
			dlg.setStrings(mActivity.getString(R.string.app_name),
						mActivity.getString(R.string.acc_options_editname), 
						mSensor.name, "");
			dlg.setButtonClick(null, new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					mSensor.name = dlg.getEditString();
					mBtnName.setText(mSensor.name);
					mModified = true;
					dlg.dismiss();
				}
				
			});
			dlg.show();
		}
	}
	
	
}
