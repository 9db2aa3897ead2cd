/*
 * Edits the primary user's profile in a dialog. readData copies the stored avatar, names, email,
 * birthday, sex, unit system, height and weight into the views and into working fields. Clicks and
 * picker callbacks change those working fields, and saveData writes them back to the PrimaryUser,
 * stores and uploads the avatar and persists the user. onActivityCreated must run first: it binds
 * every view and registers this object as back and crop listener before calling readData.
 * onDestroyView undoes those registrations and recycles the photo bitmap.
 */
package com.talnovik.panobike.dialogfragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenor.ui.ViewLinearLayout;
import com.belrenor.ui.WarningUtil;
import com.belrenor.util.UtilAvatar;
import com.belrenor.util.UtilCVT;
import com.belrenor.util.UtilCalendar;
import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilTime;
import com.talnovik.panobike.ActivityPanobike;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.data.MemberData;
import com.talnovik.panobike.data.PrimaryUser;
import com.talnovik.panobike.fragment.FContainerFirst;
import com.talnovik.panobike.ui.ProfilePickerPanel;
import com.talnovik.panobike.ui.ProfilePickerPanel.ProfilePickerType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DFProfile extends DFBase
		implements 
		View.OnClickListener,
		RadioGroup.OnCheckedChangeListener,
		ProfilePickerPanel.OnProfileChangedListener,
		ActivityPanobike.OnBackListener,
		ActivityPanobike.onCropImageListener {
	private ViewLinearLayout mProfileLayout;
	private ImageView mImagePhoto;
	private Bitmap mBmpPhoto;
	private EditText mEdtFirstName;
	private EditText mEdtLastName;
	private EditText mEdtEmail;
	private TextView mTextBirthday;
	/**
	 * Birthday exchanged with PrimaryUser.birthday; the date picker replaces it with
	 * UtilTime.getUnixTime of the chosen date.
	 */
	private long mBirthday;
	/**
	 * METRIC or IMPERIAL; any other value shows no height or weight picker.
	 */
	private int mUnit; 
	/**
	 * Working height, saved as is into heightInCM; updateHeight stores only whole numbers, because
	 * its value parameter is an int.
	 */
	private float mHeight;
	private float mWeight;
	private RadioGroup mRGSex;
	private RadioGroup mRGUnits;
	private TextView mTextHeight;
	private TextView mTextWeight;

	private ProfilePickerPanel mProfilePicker;
	
	// Keyboard 
	private InputMethodManager mInputManager;

	/**
	 * Set only through setFContainerFirst. When non-null, the layout is inflated with no parent,
	 * the cancel button is hidden and saveData calls finishSave after persisting.
	 */
	private FContainerFirst mFCFirst = null;
	
	@Override
	DLGID getDialogId() {
		return DLGID.PROFILE;
	}

	@Override
	int getDialogTheme() {
		return R.style.MXWThemeDF;
	}

	@Override
	public void readData() {
		PrimaryUser user = mApp.getPrimaryUser();
		
		// Avatar
        mBmpPhoto = UtilAvatar.getUserAvatarBitmap();
        if (mBmpPhoto != null) {
    		mImagePhoto.setImageBitmap(mBmpPhoto);	
        }
        
		// First/Last name
		mEdtFirstName.setText(user.firstName);
		mEdtLastName.setText(user.lastName);
		mEdtEmail.setText(user.email);
		
		// Birthday
		mBirthday = user.birthday;
		UtilCalendar cal = new UtilCalendar(mBirthday, null);
		setBirthday(cal);
		
		// Sex
		mRGSex.check((user.sex == MemberData.MALE) ? R.id.rbtn_male : R.id.rbtn_female);
		
		// Units		
		mUnit = user.isMetric;
		// Any unit value other than METRIC checks the imperial button. The units listener is
		// already registered, so this check can fire onCheckedChanged and redraw height and weight
		// from the previous working values; the steps below then redraw them from the user's
		// values.
		mRGUnits.check(mUnit == MemberData.METRIC ? R.id.rbtn_metric : R.id.rbtn_imperial);
		
		// Height and weight
		mHeight = user.heightInCM;
		// The cast drops any fraction, so a stored 175.6 becomes 175 both on screen and in
		// mHeight, and that truncated value is what a later save writes back.
		updateHeight((int)mHeight, (mUnit == MemberData.METRIC) ? true : false);
		
		mWeight = user.weightInKG;
		updateWeight((int)mWeight, (mUnit == MemberData.METRIC) ? true : false);
	}

	
	@Override
	void saveData() {
		PrimaryUser user = mApp.getPrimaryUser();
		
		// Name/Email
		user.firstName = mEdtFirstName.getText().toString();
		user.lastName = mEdtLastName.getText().toString();;
		user.email = mEdtEmail.getText().toString();
		
		// Height and weight
		user.heightInCM = mHeight;
		user.weightInKG = mWeight;
		
		// Birthday
		user.birthday = mBirthday;
		
		// Sex
		user.sex = mRGSex.getCheckedRadioButtonId() == R.id.rbtn_male ? MemberData.MALE : MemberData.FEMALE;
		
		// Unit
		user.isMetric = mUnit;
		
		// Avatar
		File fileAvatar = UtilAvatar.saveUserAvatar(mBmpPhoto);
		mApp.uploadUserAvatar(fileAvatar);
		
		// Save primary user to file
		mApp.savePrimaryUserData();
		
		// Finish saving
		if (mFCFirst != null) {
			mFCFirst.finishSave();
		}
	}

	@Override
	public void updateView() {
	}
	
	@Override
	public boolean checkData() {
		// Both names must be non-empty. The first empty field shows its warning and the method
		// returns false, so with both empty only the first-name warning appears. Text is not
		// trimmed, so a name of one space passes.
		String firstname = getEditText(mEdtFirstName, "");
		String lastname = getEditText(mEdtLastName, "");
		
		boolean bRet = false;
		if(firstname.equals("")) {
			WarningUtil.showToastLong(mActivity, R.string.warning_first_name_empty);
		}
		else if(lastname.equals("")) {
			WarningUtil.showToastLong(mActivity, R.string.warning_last_name_empty);
		}
		else {
			bRet = true;
		}
		return bRet;
	}

	@Override
    public void onDestroyView() {
    	super.onDestroyView();

		// The photo bitmap is recycled here, so the image view must not draw it again after this
		// point.
		recycleBitmap();
    	((ActivityPanobike)mActivity).setOnBackListener(null);
    	((ActivityPanobike)mActivity).setOnCropImageListener(null);
    	// Detaches this fragment from the picker panel so later picker events do not reach it.
    	mProfilePicker.setListener(null);
		
    	UtilDBG.d("[DEV] onDestroyView -------------------");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a FContainerFirst host the layout is inflated with no parent; otherwise container
		// is passed as the parent.
		View view = inflater.inflate(R.layout.df_profile, 
				(mFCFirst != null) ? null : container);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Get context
		mActivity = getActivity();
		mApp = (App) mActivity.getApplication();
		
		// Register Listeners
    	((ActivityPanobike)mActivity).setOnBackListener(this);
    	((ActivityPanobike)mActivity).setOnCropImageListener(this);

		// Keyboard manager
	    mInputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    
		View view = getView();
		
		// Layout
	    mProfileLayout = (ViewLinearLayout)view.findViewById(R.id.profile_layout);
	    mProfileLayout.setHideInputNonEditing(true, this);
	    
		// User icon
		mImagePhoto = (ImageView) view.findViewById(R.id.image_profile_photo);
		view.findViewById(R.id.text_edit_photo).setOnClickListener(this);

		// First name
		mEdtFirstName = (EditText)view.findViewById(R.id.edit_firstname);
		view.findViewById(R.id.view_firstname).setOnClickListener(this);

		// Last name
		mEdtLastName = (EditText)view.findViewById(R.id.edit_lastname);
		view.findViewById(R.id.view_lastname).setOnClickListener(this);

		// Email
		mEdtEmail = (EditText)view.findViewById(R.id.edit_email);
		view.findViewById(R.id.view_email).setOnClickListener(this);

		// Birthday
		mTextBirthday = (TextView)view.findViewById(R.id.text_birthday);
		view.findViewById(R.id.view_birthday).setOnClickListener(this);
		
		// Gender 
		mRGSex = (RadioGroup)view.findViewById(R.id.radio_sex);
		View viewGender = (View)view.findViewById(R.id.view_sex);
		viewGender.setOnClickListener(this);
		
		// Units
		mRGUnits = (RadioGroup)view.findViewById(R.id.radio_units);
		// Registered before readData so that checking the saved unit redraws height and weight in
		// that unit.
		mRGUnits.setOnCheckedChangeListener(this);
		View viewUnits = (View)view.findViewById(R.id.view_unit);
		viewUnits.setOnClickListener(this);
		
		// Height
		mTextHeight = (TextView)view.findViewById(R.id.text_height);
		view.findViewById(R.id.view_height).setOnClickListener(this);

		// Weight
		mTextWeight = (TextView)view.findViewById(R.id.text_weight);
		view.findViewById(R.id.view_weight).setOnClickListener(this);

		// Profile Picker
		mProfilePicker = new ProfilePickerPanel(view);
		mProfilePicker.setListener(this);

		setTitle(R.string.profile_title);
		setupButtons(view);
		if (mFCFirst != null) {
			mBtnCancelImg.setVisibility(View.GONE);
		}
	    
		// Needs every view found above, so it must stay last.
		readData();
	}
	
	public void setFContainerFirst(FContainerFirst container) {
		mFCFirst = container;
	}
	
	/**
	 * Returns strDefault only when the text has length zero; whitespace is returned unchanged.
	 */
	private String getEditText(EditText edt, String strDefault) {
		String str = edt.getText().toString();
		if(str.length() <= 0) {
			str = strDefault;
		}
		return str;
	}

	/**
	 * Recycles and forgets the held photo; a second call finds null and does nothing.
	 */
	private void recycleBitmap() {
		if (mBmpPhoto != null) {
			mBmpPhoto.recycle();
			mBmpPhoto = null;
		}
	}
	
	private void setBirthday(Calendar cal) {
		Date date = new Date(cal.getTimeInMillis());
		// Four-digit year, two-digit month and day, e.g. 1990/03/07.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		mTextBirthday.setText(dateFormat.format(date));
	}

	private void updateHeight(int value, boolean isMetric) {
		mHeight = value;
		
		if(isMetric) {
			// mHeight is a float, so the metric text reads e.g. 175.0 followed by the cm unit
			// string.
			mTextHeight.setText(mHeight + " " + getResources().getString(R.string.unit_cm));
		}
		else {
			// Converts to whole inches, then splits into feet and inches: if doubleToInt yields
			// 70, the text is 70 / 12 = 5 feet and 70 % 12 = 10 inches, shown as 5' 10".
			int inch = UtilCVT.doubleToInt(UtilCVT.cmToInch(value));
			String text = String.valueOf(inch / 12) + "' " + String.valueOf(inch % 12) + "\"";
			mTextHeight.setText(text);
		}
	}
	
	private void updateWeight(int value, boolean isMetric) {
		mWeight = value;
		
		if(isMetric) {
			mTextWeight.setText(mWeight + " " + getResources().getString(R.string.unit_kg));
		}
		else {
			// Only the label is converted; mWeight itself keeps the kilogram value passed in.
			int lbs = UtilCVT.doubleToInt(UtilCVT.kgToLb(mWeight));
			mTextWeight.setText(lbs + " " + getResources().getString(R.string.unit_lbs));
		}
	}
	
	// Open a gallery to get the phote
	private void openGallery() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK);  
    	    intent.setType("image/*");  
			// Started from the activity, so the pick result is delivered to the activity's
			// onActivityResult under request code 10001, not to this fragment.
			mActivity.startActivityForResult(intent, 10001);
	    	
		} catch (ActivityNotFoundException anfe) {
			String errorMessage = "Whoops - your device doesn't support capturing images!";
			Toast toast = Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.text_edit_photo:
			    openGallery();
				break;
			case R.id.view_firstname:	
				mEdtFirstName.requestFocus();
				mInputManager.showSoftInput(mEdtFirstName, 0);
				break;
			case R.id.view_lastname:
				mEdtLastName.requestFocus();
				mInputManager.showSoftInput(mEdtLastName, 0);
				break;
			case R.id.view_email:
				mEdtEmail.requestFocus();
				mInputManager.showSoftInput(mEdtEmail, 0);
				break;
			case R.id.view_birthday:
				mProfilePicker.show(ProfilePickerType.Birthay, mBirthday);
				break;
			case R.id.view_unit:
				// Flips the selection; the new check fires onCheckedChanged, which updates mUnit
				// and both labels.
				mRGUnits.check((mRGUnits.getCheckedRadioButtonId() == R.id.rbtn_metric)
						 ? R.id.rbtn_imperial : R.id.rbtn_metric);
				break;
			case R.id.view_sex:
				mRGSex.check((mRGSex.getCheckedRadioButtonId() == R.id.rbtn_female)
						 ? R.id.rbtn_male : R.id.rbtn_female);
				break;
			case R.id.view_height:
				// Only METRIC or IMPERIAL opens a picker; the current value is passed truncated to
				// long.
				if(mUnit == MemberData.METRIC) {
					mProfilePicker.show(ProfilePickerType.Height_CM, (long)mHeight);
				}
				else if(mUnit == MemberData.IMPERIAL) {
					mProfilePicker.show(ProfilePickerType.Height_FT, (long)mHeight);
				}
				break;
			case R.id.view_weight:
				if(mUnit == MemberData.METRIC) {
					mProfilePicker.show(ProfilePickerType.Weight_KG, (long)mWeight);
				}
				else if(mUnit == MemberData.IMPERIAL) {
					mProfilePicker.show(ProfilePickerType.Weight_LBS, (long)mWeight);
				}
				break;
            default:
            	break;
		}
		
	}

	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId) {
			case R.id.rbtn_metric:
				UtilDBG.d("[DEV] rbtn_metric");
				// mUnit changes before the redraw, and height and weight keep their stored values;
				// only the labels change.
				mUnit = MemberData.METRIC;
				updateHeight((int)mHeight, true);
				updateWeight((int)mWeight, true);
				break;
			case R.id.rbtn_imperial:
				UtilDBG.d("[DEV] rbtn_imperial");
				mUnit = MemberData.IMPERIAL;
				updateHeight((int)mHeight, false);
				updateWeight((int)mWeight, false);
				break;
		}
	}


	@Override
	public void onPickerDone(ProfilePickerType type, int value) {
		switch(type) {
		case Height_CM:
		case Height_FT:
			updateHeight(value, (mUnit == MemberData.METRIC) ? true : false);
			break;
		case Weight_KG:
		case Weight_LBS:
			updateWeight(value, (mUnit == MemberData.METRIC) ? true : false);
			break;
		}
	}

	@Override
	public void onPickerDone(int year, int month, int day) {
		// The picker's month is incremented by one before the calendar is built at midnight of
		// that day.
		UtilCalendar cal = new UtilCalendar(year, month+1, day, 0, 0, 0, null);
		Date date = new Date(cal.getTimeInMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		mTextBirthday.setText(dateFormat.format(date));
		
		// Stored only after the label is updated; saveData later copies this value to the user.
		mBirthday = UtilTime.getUnixTime(cal);
	}

	@Override
	public boolean onBackPressed() {
		boolean result = false;
    	UtilDBG.d("[DEV] onBackPressed , mProfilePicker.isVisible() = " + mProfilePicker.isVisible());
		if(mProfilePicker.isVisible()) {
			mProfilePicker.hide();
			result = true;
		}
		return result;
	}

	@Override
	public void onCropImageGot(Bitmap bitmap) {
		if(bitmap != null) {
			// Recycle the old bitmap 
			recycleBitmap();
			// Get a new bitmap
			mBmpPhoto = bitmap;
			mImagePhoto.setImageBitmap(bitmap);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);    
		}
	}
}
