/*
 * Bottom option sheet for a ride in history, offering Facebook share, Weibo share, edit, delete
 * and cancel. The caller hands over the FragmentHistoryDetail through setFragmentHistoryDetail.
 * Every click dismisses the dialog first, then forwards the action to that fragment or, for
 * Facebook, to ActivityMain with data read from it. The reference is dropped in onDestroyView and
 * each action checks for it, so a click after that only dismisses.
 */
package com.talnovik.panobike.dialogfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.fragment.FragmentHistoryDetail;

public class DFMenuOptions extends DFBase implements View.OnClickListener  {
	
	private Button mBtnFacebook;
	private Button mBtnWeibo;
	private Button mBtnEdit;
	private Button mBtnDelete;
	private Button mBtnCancel;
	
	private View mRootView;
	
    private FragmentHistoryDetail mFHistoryDetail = null;


	@Override
	DLGID getDialogId() { return DLGID.MENU_OPTIONS; }
	
	@Override
	int getDialogTheme() {	return R.style.MXWThemeDF_BT; }
	
	@Override
	void readData() {}

	@Override
	void saveData() {}

	@Override
	public void updateView() {}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the reference here stops the dialog from holding the history fragment after its
		// view is gone.
		mFHistoryDetail = null;
	}




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The activity and App are taken in onCreate, so both are set before any view or click
		// code uses them.
		mActivity = getActivity();
		mApp = (App) mActivity.getApplication(); 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		mRootView = inflater.inflate(R.layout.df_history_menu_option, container);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getDialog is used directly, so this expects the fragment to be shown as a dialog rather
		// than embedded.
		getDialog().getWindow().setBackgroundDrawableResource(R.color.translucent_grey);

		// Buttons
		mBtnFacebook = (Button) mRootView.findViewById(R.id.btn_facebook);
		mBtnWeibo    = (Button) mRootView.findViewById(R.id.btn_weibo);
		mBtnEdit     = (Button) mRootView.findViewById(R.id.btn_edit);
		mBtnDelete   = (Button) mRootView.findViewById(R.id.btn_delete);
		mBtnCancel   = (Button) mRootView.findViewById(R.id.btn_cancel);

        mBtnFacebook.setOnClickListener(this);
        mBtnWeibo.setOnClickListener(this);
        mBtnEdit.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
	}

	
	/** Sets the history detail fragment the options act on. */
	public void setFragmentHistoryDetail(FragmentHistoryDetail fragment) {
		mFHistoryDetail = fragment; 
	}

	@Override
	public void onClick(View v) {
	    //////////////////////////////////////////////////////////////////////////////////
	    // Dismiss when a button is clicked
	    getDialog().dismiss();
	    
	    ActivityMain actMain = (ActivityMain) mActivity;
	    
	    ////////////////////////////////////////////////////////////////////////////////////
	    // 1 of 5 options were clicked.
	    switch (v.getId()) 
        {
		case R.id.btn_facebook:
			if(mFHistoryDetail != null){
				// Facebook sharing goes through ActivityMain, with this ride's index and route
				// taken from the history fragment, after the chosen site is stored on it.
				actMain.mLoginWebsite = App.LOGIN_WEBSITE.FACEBOOK;
				actMain.showShareFacebook(mFHistoryDetail.getIndexThisRideData(), mFHistoryDetail.getLatLngArrRideRoute());
			}
			break;
			
		case R.id.btn_weibo:
			if(mFHistoryDetail != null){
				actMain.mLoginWebsite = App.LOGIN_WEBSITE.WEIBO;
				mFHistoryDetail.loginWeiboAndShare();  
			}
			break;
			
		case R.id.btn_edit:
			if(mFHistoryDetail != null)
				mFHistoryDetail.showEditDialog();
			break;
			
		case R.id.btn_delete:
			if(mFHistoryDetail != null) 
				mFHistoryDetail.showDeleteDialog();
			break;
			
		// Cancel needs nothing more, because the dismissal above has already run.
		case R.id.btn_cancel:
			break;
			
        default:
            break;
        }
	}


}
