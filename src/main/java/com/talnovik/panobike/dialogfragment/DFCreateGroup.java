/*
 * Shows the create-group dialog: a photo, a group name, a start and end time, and a list of
 * members. onActivityCreated registers this fragment with the host activity as its crop-image
 * listener and with a DateTimePickerPanel as its picker listener, then wires the click targets,
 * the member adapter and the buttons. Picker results land in mStartTimeInMS and mEndTimeInMS.
 * checkData reads those fields and the name field before OK can save and dismiss. onDestroyView
 * recycles the photo and unregisters both listeners. This requires that onActivityCreated ran
 * first.
 */
package com.talnovik.panobike.dialogfragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrenor.ui.ViewLinearLayout;
import com.belrenor.ui.WarningUtil;
import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilLocale;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.ActivityPanobike;
import com.talnovik.panobike.R;
import com.talnovik.panobike.ui.DateTimePickerPanel;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

public class DFCreateGroup extends DFBase implements View.OnClickListener, ActivityPanobike.onCropImageListener,
		DateTimePickerPanel.OnDateTimeChangedListener {
	private ImageView mImgPhoto;
	private EditText mEditGroupName;
	private TextView mTxtStartTime;
	private TextView mTxtEndTime;
	private DateTimePickerPanel mDataTimePicker;
	private ListView mLvGroupMembers;
	private MemberListAdapter mListAdapter;
	
	/**
	 * The current photo bitmap is owned by this dialog. It is recycled when it is replaced or when
	 * the view is destroyed.
	 */
	private Bitmap mBmpPhoto;
	private ViewLinearLayout mRootLayout;
	
	/**
	 * Both times start at 0. If neither is picked, checkData fails because 0 >= 0. If only the end
	 * time is picked, the check passes, because 0 is below any real end time.
	 */
	private long mStartTimeInMS = 0;
	private long mEndTimeInMS = 0;
	
	@Override
	DLGID getDialogId() {
		return DLGID.CREATE_GROUP;
	}
	
	@Override
	int getDialogTheme() {
		return R.style.MXWThemeDF;
	}
	
	@Override
	void readData() {
		
	}

	@Override
	void saveData() {
		
	}

	@Override
	public void updateView() {
		
	}
	
	@Override
	public boolean checkData() {
		// Reads the name field at OK time. An empty name shows a toast and keeps the dialog open.
		String strGroupName = mEditGroupName.getText().toString();
		
		if (strGroupName.length() == 0) {
			WarningUtil.showToastLong(mActivity, "Group name can not be empty!");
			return false;
		}
		
		// Equal times are rejected too. For example, a start and an end both at 10:00 give start
		// >= end, and the dialog stays open.
		if(mStartTimeInMS >= mEndTimeInMS) {
			WarningUtil.showToastLong(mActivity, "End time must be greater than start time!");
			return false;
		}
		
		return true;
	}
	
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	
		// The bitmap is released with the view. Clearing both listeners stops the activity and the
		// picker from calling back into views that no longer exist.
		recycleBitmap();
		((ActivityPanobike)mActivity).setOnCropImageListener(null);
		mDataTimePicker.setListener(null);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	UtilDBG.logMethod();

		return inflater.inflate(R.layout.df_create_group, container);
    }
    
    @Override 
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);

    	mActivity = getActivity();
    	((ActivityPanobike)mActivity).setOnCropImageListener(this);
    	
    	View rootView = getView();
		mRootLayout = (ViewLinearLayout)rootView.findViewById(R.id.layout_create_group);
		mRootLayout.setHideInputNonEditing(true, this);
    	
    	mImgPhoto = (ImageView)rootView.findViewById(R.id.img_photo);
    	mEditGroupName = (EditText)rootView.findViewById(R.id.edit_group_name);
    	mTxtStartTime = (TextView)rootView.findViewById(R.id.text_start_time);
    	mTxtEndTime = (TextView)rootView.findViewById(R.id.text_end_time);
    	
    	rootView.findViewById(R.id.img_camera).setOnClickListener(this);
    	rootView.findViewById(R.id.img_add).setOnClickListener(this);
    	rootView.findViewById(R.id.view_start_time).setOnClickListener(this);
    	rootView.findViewById(R.id.view_end_time).setOnClickListener(this);
    	
    	// The picker panel is built over this dialog's root view. It reports back through
    	// onPickerDone.
    	mDataTimePicker = new DateTimePickerPanel(rootView);
    	mDataTimePicker.setListener(this);
    	
    	mListAdapter = new MemberListAdapter(mActivity);
    	mLvGroupMembers = (ListView)rootView.findViewById(R.id.lv_members);
    	mLvGroupMembers.setAdapter(mListAdapter);
    	
		setupButtons(rootView);
    }
    
    //----------------------------------------------------------------------------------------------
    private void recycleBitmap() {
    	// Nulling the field after recycle means a second call does nothing, instead of recycling
    	// the same bitmap twice.
    	if (mBmpPhoto != null) {
			mBmpPhoto.recycle();
			mBmpPhoto = null;
		}
	}
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_camera:
			DFBase dlgPhoto = new DFMenuPhoto();
			// Both dialogs opened from here cast the host to ActivityMain. They pass false, so the
			// activity may decline to show them.
			dlgPhoto.showHelper((ActivityMain)mActivity, false);
			break;
		case R.id.view_start_time:
			// true opens the picker for the start time and false for the end time. The same flag
			// comes back as isStartTime in onPickerDone.
			mDataTimePicker.show(true);
			break;
		case R.id.view_end_time:
			mDataTimePicker.show(false);			
			break;		
		case R.id.img_add://add members
			DFBase dlgAddTeammates = new DFAddTeammates();
			dlgAddTeammates.showHelper((ActivityMain)mActivity, false);
			break;
		default:
			break;
		}
	}
    
    //----------------------------------------------------------------------------------------------
	@Override
	public void onCropImageGot(Bitmap bitmap) {
		UtilDBG.d("[DEV] DFCreateGroup > onCropImageGot - bitmap " + bitmap);
		// A null bitmap is ignored and the previous photo stays. Otherwise the old bitmap is
		// recycled before the new one takes its place.
		if (bitmap != null) {
			recycleBitmap();			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			mBmpPhoto = bitmap;
			mImgPhoto.setImageBitmap(bitmap);
		}		
	}
	
	@Override
	public void onPickerDone(boolean isStartTime, Calendar cal) {
		if(isStartTime) {
			// Stores epoch milliseconds for checkData and shows the same calendar formatted as
			// year, month, day, hour and minute.
			mStartTimeInMS = cal.getTimeInMillis();
			mTxtStartTime.setText(UtilLocale.calToString(cal, UtilLocale.DateFmt.YMDHM));
		} else {
			mEndTimeInMS = cal.getTimeInMillis();
			mTxtEndTime.setText(UtilLocale.calToString(cal, UtilLocale.DateFmt.YMDHM));
		}		
	}
	
	//----------------------------------------------------------------------------------------------	
	private class MemberListAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		
		public MemberListAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// Always reports ten rows, whatever members exist.
			return 10;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when one is given. That is why the background is set on every
			// call: a recycled row may carry the other row's color.
			View view = convertView;
			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.listitem_group_member, null);
			}

			// Rows alternate colors. Positions 0, 2 and 4 get grey, and 1, 3 and 5 get white.
			if(position%2 ==0) {
				view.setBackgroundResource(R.color.grey_group_member);	
			} else {
				view.setBackgroundResource(R.color.white);	
			}
			
			return view;
		}
	}

}
