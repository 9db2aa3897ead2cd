/*
 * Dialog that collects an email address and asks App to send a new password for it, after two
 * local checks on the text. It can sit inside an FContainerFirst, given through setFContainerFirst
 * before the view is made. In that case the layout is inflated unattached, and cancel returns to
 * that container.
 */
package com.talnovik.panobike.dialogfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrenor.ui.WarningUtil;
import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.fragment.FContainerFirst;

public class DFForgotPassword extends DFBase implements View.OnClickListener {

	// My UI
	private EditText mEditEmail;
	
	private FContainerFirst mFCFirst = null;

	
	public DFForgotPassword() {}

	@Override
	DLGID getDialogId() { return DLGID.FORGOT_PASSWORD; }

	@Override
	int getDialogTheme() { return R.style.MXWThemeDF; }

	@Override
	void readData() {}

	@Override
	void saveData() {}

	@Override
	public void updateView() {}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		UtilDBG.logMethod();
		mActivity = getActivity();
		mApp = (App) mActivity.getApplication();
		
		View view;
		// The two-argument inflate attaches to a non-null container and returns the container
		// instead, so with a container fragment the layout is inflated detached and returned as
		// itself.
		if(mFCFirst != null)
			view = inflater.inflate(R.layout.df_forgot_password, null);
		else
			view = inflater.inflate(R.layout.df_forgot_password, container);
		
		// Text Edit
		mEditEmail = (EditText) view.findViewById(R.id.edit_email);
		
		view.findViewById(R.id.btn_done).setOnClickListener(this);
		
		setupButtons(view);
		
		mBtnCancelImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressCancel();
			}
		});
	
	     return view;
	}
	
	public void setFContainerFirst(FContainerFirst fContainer) {
		mFCFirst = fContainer;
	}
	
	public void pressCancel() {
		if(mFCFirst != null)
			mFCFirst.goBack();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_done:
			String email = mEditEmail.getText().toString();
			// Only an empty string or one without '@' is rejected: 'abc' gets the invalid-email
			// toast, while 'a@b' goes on to the request.
			if(email.equals("")) {
				WarningUtil.showToastLong(mActivity, R.string.warning_email_empty);
			}
			else if(!email.contains("@")) {
				WarningUtil.showToastLong(mActivity, R.string.warning_not_a_valid_email);
			}
			else {
				mApp.requestNewPassword(mActivity, email);
			}
			break;
		default:
			break;
		}

	}



}
