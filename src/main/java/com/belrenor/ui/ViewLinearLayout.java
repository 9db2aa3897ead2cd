package com.belrenor.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A LinearLayout that, when enabled, hides the soft keyboard and drops the edit focus on a touch
 * outside the field being edited.
 */
public class ViewLinearLayout extends LinearLayout {

	private boolean mHideInputNonEditing = false;

	public ViewLinearLayout(Context context) {
		super(context);
	}

	public ViewLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// The owner is the fragment whose form this layout holds.
	public void setHideInputNonEditing(boolean enable, Fragment owner) {
		mHideInputNonEditing = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mHideInputNonEditing && ev.getAction() == MotionEvent.ACTION_DOWN) {
			View focus = findFocus();
			if (focus instanceof EditText && !isInside(focus, ev)) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				focus.clearFocus();
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private boolean isInside(View view, MotionEvent ev) {
		int[] loc = new int[2];
		int[] self = new int[2];
		view.getLocationOnScreen(loc);
		getLocationOnScreen(self);
		float x = ev.getX() + self[0];
		float y = ev.getY() + self[1];
		return x >= loc[0] && x < loc[0] + view.getWidth() && y >= loc[1] && y < loc[1] + view.getHeight();
	}
}
