/*
 * Shows a sign-up dialog that reads an email, a password and the password typed again. It runs its
 * checks in a fixed order, shows a toast for the first one that fails, and passes input that
 * passes every check to App.signupUser. When shown inside FContainerFirst, it inflates without a
 * container and its cancel button goes back through that container.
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

public class DFSignUp extends DFBase implements View.OnClickListener {

	/***********************
	 * Variables
	 ******************************/
	private FContainerFirst mFCFirst = null;
	private EditText mEditEmail;
	private EditText mEditPW;
	private EditText mEditRetypePW;
	
	/**
     * Constructor must have no argument for DialogFragment; otherwise will crash
     */
    public DFSignUp () {
    	super();
    }
    
	
	@Override
	DLGID getDialogId() {
		return DLGID.SIGN_UP;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		UtilDBG.logMethod();
		mActivity = getActivity();
		mApp = (App) mActivity.getApplication();
        // inflate(int, ViewGroup) with a non-null root attaches the layout to that root and
        // returns the root; with an FContainerFirst set, the layout is inflated with no parent.
        View view = inflater.inflate(R.layout.df_sign_up, mFCFirst!=null ? null:container);
        
        mEditEmail = (EditText) view.findViewById(R.id.edit_email);
        mEditPW = (EditText) view.findViewById(R.id.edit_password);
        mEditRetypePW = (EditText) view.findViewById(R.id.edit_retype_pw);
        view.findViewById(R.id.btn_done).setOnClickListener(this);
        setupButtons(view);
        // Replaces the close listener set by setupButtons; pressCancel does nothing when no
        // FContainerFirst was set.
        mBtnCancelImg.setOnClickListener(new View.OnClickListener() { // override dialog close behavior
            @Override
            public void onClick(View v) {
                pressCancel();
            }
        });

	    return view;
    }

	public void setFContainerFirst(FContainerFirst container) {
		mFCFirst = container;
	}

	public void pressCancel(){
		if(mFCFirst != null) mFCFirst.goBack();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_done:{
			String email = mEditEmail.getText().toString();
			String password = mEditPW.getText().toString();
			String retyped_pw = mEditRetypePW.getText().toString();
			
			// Each check breaks out on failure, so only the first problem is reported. For
			// example, the password "abc12" fails the length check (5 < 6) before the retyped
			// password is looked at.
			if(email.equals("")){
				WarningUtil.showToastLong(mActivity,R.string.warning_email_empty);
				break;
			}
			if(password.equals("")){
				WarningUtil.showToastLong(mActivity,R.string.warning_password_empty);
				break;
			}
			if(password.length() < 6){
				WarningUtil.showToastLong(mActivity,R.string.warning_password_minimum);
				break;
			}
			if(retyped_pw.equals("")){
				WarningUtil.showToastLong(mActivity,R.string.warning_retyped_password_empty);
				break;
			}
			if(!password.equals(retyped_pw)){
				// On a mismatch, both password fields are cleared so they must be typed again.
				mEditPW.setText("");
				mEditRetypePW.setText("");
				WarningUtil.showToastLong(mActivity,R.string.warning_password_not_match);
				break;
			}
			// Only the presence of "@" is tested, and this runs last, after all the password
			// checks have passed.
			if(!email.contains("@")){
				WarningUtil.showToastLong(mActivity,R.string.warning_not_a_valid_email);
				break;
			}
			mApp.signupUser(email, password);
			break;
		}
		}
	}
}
