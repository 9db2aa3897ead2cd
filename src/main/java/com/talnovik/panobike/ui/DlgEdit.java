/*
 * Titleless, full-width dialog with a title, a message and one text field. Callers fill the texts
 * with setStrings, install button handlers with setButtonClick and read the typed text with
 * getEditString. setStrings also keeps the OK button enabled only while the field is not empty.
 */
package com.talnovik.panobike.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnovik.panobike.R;

public class DlgEdit extends Dialog {
	private EditText		mEdit = null;

    public DlgEdit(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_edit);

		// stretch dialog to full width
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		mBtnOK = (Button) findViewById(R.id.btn_ok);
    	mEdit = (EditText) findViewById(R.id.edit_input);
    }

    private View.OnClickListener mClickCancel = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    /**
     * The default OK handler only closes the dialog, so a caller that needs the text passes its
     * own listener and reads getEditString.
     */
    private View.OnClickListener mClickOK = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    /**
     * Looked up in the constructor, and enabled or disabled by setStrings and its text watcher.
     */
    Button mBtnOK;

    public void setStrings(String strTitle, String strContent, String strEdit, String strHint) {
    	// title
      TextView tv = (TextView) findViewById(R.id.text_dialog_title);
        tv.setText(strTitle);    // set title

        // content
    	tv = (TextView) findViewById(R.id.text_dialog_content);
        tv.setText(strContent);  // set content

        // editable name
        mEdit.setText((strEdit == null) ? "" : strEdit);
        mEdit.setHint((strHint == null) ? "" : strHint);
        mEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				mBtnOK.setEnabled(s.toString().length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});
        // Set directly because the text was filled before the watcher was added, so the watcher
        // never saw the initial value.
        mBtnOK.setEnabled(strEdit != null && strEdit.length() > 0);
    }

    public void setButtonClick(View.OnClickListener cancel, View.OnClickListener ok) {
    	// cancel button
    	Button btn = (Button) findViewById(R.id.btn_cancel);
    	// A null listener falls back to the built-in handler, which only dismisses.
    	btn.setOnClickListener((cancel == null) ? mClickCancel: cancel);

    	btn = (Button) findViewById(R.id.btn_ok);
    	btn.setOnClickListener((ok == null) ? mClickOK : ok);
    }

    public String getEditString() {
    	return (mEdit == null) ? "" : mEdit.getText().toString();
    }
}
