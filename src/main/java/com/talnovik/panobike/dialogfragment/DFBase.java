/*
 * Base class for the app's dialog fragments. Each subclass supplies an id, a theme and the read,
 * save and update hooks. onCreateDialog applies a no-title style with the subclass theme and
 * blocks closing on outside taps. After the view exists, setupButtons attaches shared listeners to
 * whichever cancel and OK buttons the layout has. OK runs checkData, then saveData, then dismiss.
 * showHelper shows the dialog under a tag taken from its enum name, unless the activity declines
 * new popups.
 */
package com.talnovik.panobike.dialogfragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talnovik.panobike.ActivityPanobike;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;

public abstract class DFBase extends DialogFragment {
	//----------------------------------------------------------------------------------------------
	public enum DLGID {
		/**
		 * A dialog whose getDialogId returns UNKNOWN is never shown by showHelper.
		 */
		UNKNOWN,
		LOGIN,
		SIGN_UP,
		FORGOT_PASSWORD,
		PROFILE,
		DISPLAY,
		MAP_TYPES,
		SOCIAL_ACCOUNTS,
		MENU_OPTIONS,
		MENU_PHOTO,
		HISTORY_DETAIL,
		HISTORY_SHARE_FACEBOOK,
		SHARE_NEW_ROUTE,
		CREATE_GROUP,
		ADD_TEAMMATES,
		ADD_FAVORITE
	}
	
	//----------------------------------------------------------------------------------------------
	protected Activity mActivity;
	protected App mApp;

	/** can be used to release resources. */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The style must be set before super.onCreateDialog builds the Dialog, or the theme is not
		// applied to it.
		setStyle(DialogFragment.STYLE_NO_TITLE, getDialogTheme());
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// Only touches outside the dialog are blocked from closing it. Dismissal otherwise goes
		// through the button listeners.
		dlg.setCanceledOnTouchOutside(false);
		return dlg;
	}
	
	//----------------------------------------------------------------------------------------------
	abstract DLGID getDialogId();
	
	abstract int getDialogTheme();
	
	abstract void readData();

	/* return true if data are correct. */
	boolean checkData() {
		// The default accepts everything. Subclasses override this to block OK, and a false result
		// leaves the dialog open with nothing saved.
		return true;
	}
	
	abstract void saveData();
	
	public abstract void updateView();
	
	//----------------------------------------------------------------------------------------------
	Button mBtnCancel, mBtnOK;
	ImageButton mBtnCancelImg;
	TextView mTextTitle;
	/**
	 * Subclasses can clear these flags to keep the dialog open after cancel or a successful OK.
	 */
	protected boolean mDismissAfterCancel = true;
	protected boolean mDismissAfterOK = true;
	
	View.OnClickListener mCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDismissAfterCancel && getDialog()!=null)
                getDialog().dismiss();
		}
	};
	
	View.OnClickListener mOKClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Order matters: validate first, save only valid data, then dismiss. A failed check
			// skips both save and dismiss.
			if (checkData()) {
				saveData();
				if (mDismissAfterOK && getDialog()!=null)
                    getDialog().dismiss();
			}
		}
	};
	
	/**
	 * Must run after the view is inflated. Each button is optional, so a layout without an id
	 * leaves that field null and unwired. Both cancel buttons share one listener.
	 */
	void setupButtons(View view) {
		mBtnCancel = (Button)view.findViewById(R.id.btnCancel);
		mBtnOK = (Button)view.findViewById(R.id.btnOK);
		mBtnCancelImg = (ImageButton)view.findViewById(R.id.btnCancelImg);
		if (mBtnCancel != null)
		    mBtnCancel.setOnClickListener(mCancelClickListener);
		if (mBtnOK != null)
		    mBtnOK.setOnClickListener(mOKClickListener);
		if (mBtnCancelImg != null)
		    mBtnCancelImg.setOnClickListener(mCancelClickListener);
	}
	
	public void hideBtnOK() {
		// INVISIBLE hides the button but keeps its space in the layout.
		if (mBtnOK != null)
			mBtnOK.setVisibility(View.INVISIBLE);
	}
	
	void setTitle(int resID) {
		// getView() must already be non-null, so both setTitle overloads only work after
		// onCreateView. A layout without text_title is silently skipped.
		mTextTitle = (TextView)getView().findViewById(R.id.text_title);
		if (mTextTitle != null)
			mTextTitle.setText(resID);
	}
	
	void setTitle(String title) {
		mTextTitle = (TextView)getView().findViewById(R.id.text_title);
		if (mTextTitle != null)
			mTextTitle.setText(title);
	}
	
	//----------------------------------------------------------------------------------------------
	public void showHelper(ActivityPanobike fa, boolean bMustShow) {
		// The enum name becomes the fragment tag, for example ADD_FAVORITE.
		DLGID dlgID = getDialogId();
		if (dlgID == DLGID.UNKNOWN || fa == null)
			return;
		// bMustShow true bypasses the activity's canPopupNewDialog check. False lets the activity
		// veto the dialog.
		if (!bMustShow && !fa.canPopupNewDialog())
			return;
		this.show(fa.getSupportFragmentManager(), dlgID.toString());
	}
}
