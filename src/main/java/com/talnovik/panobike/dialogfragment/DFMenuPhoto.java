/*
 * A dialog with two buttons, one starting a gallery pick and one a camera capture. The request
 * codes tell the activity's onActivityResult which of the two returned. The dialog closes before
 * the intent starts, and it has no data to read or save.
 */
package com.talnovik.panobike.dialogfragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrenor.ui.WarningUtil;
import com.talnovik.panobike.ActivityPanobike;
import com.talnovik.panobike.R;

/**
 * Picks the group photo from the gallery or the camera. The result goes to the activity, which
 * crops it for the group.
 */
public class DFMenuPhoto extends DFBase implements View.OnClickListener {

	@Override
	DLGID getDialogId() { return DLGID.MENU_PHOTO; }

	@Override
	int getDialogTheme() { return R.style.MXWThemeDF_BT; }

	@Override
	void readData() {}

	@Override
	void saveData() {}

	@Override
	public void updateView() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The activity is kept here because onClick starts the intent from it, so the result
		// arrives at the activity rather than at this fragment.
		mActivity = getActivity();
		View view = inflater.inflate(R.layout.df_menu_photo, container, false);
		view.findViewById(R.id.btn_gallery).setOnClickListener(this);
		view.findViewById(R.id.btn_camera).setOnClickListener(this);
		setupButtons(view);
		return view;
	}

	@Override
	public void onClick(View v) {
		getDialog().dismiss();
		try {
			if (v.getId() == R.id.btn_gallery) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				mActivity.startActivityForResult(intent, ActivityPanobike.GALLERY_PICK_GROUP);
			} else {
				// Any button other than the gallery one starts a camera capture.
				mActivity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ActivityPanobike.CAMERA_CAPTURE_GROUP);
			}
		} catch (ActivityNotFoundException e) {
			// When no app can handle the intent, the exception text is shown in a toast instead of
			// ending the app.
			WarningUtil.showToastLong(mActivity, e.toString());
		}
	}
}
