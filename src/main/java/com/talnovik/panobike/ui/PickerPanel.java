/*
 * Base class for a picker panel found inside a given root view. The constructor hides the panel
 * and routes Cancel and Done clicks to this object. show makes the panel visible and slides its
 * animated child up from 1000 px below. hide slides that child down and, only after the slide
 * ends, calls onHideAnimFinish, which sets the panel to GONE. Cancel calls hide, while Done calls
 * the subclass's onDoneClicked and does not hide the panel itself.
 */
package com.talnovik.panobike.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.talnovik.panobike.R;

public abstract class PickerPanel implements View.OnClickListener {

	protected View mPanel;
	protected View mAnim;
	protected TextView mTextTitle;
	protected Button mBtnCancel;
	protected Button mBtnDone;

	public PickerPanel(View rootView) {
		mPanel = rootView.findViewById(R.id.layout_picker);
		mPanel.setVisibility(View.GONE);

		mAnim = rootView.findViewById(R.id.picker_animation);

		mTextTitle = (TextView) rootView.findViewById(R.id.text_picker_title);
		
		mBtnCancel = (Button) rootView.findViewById(R.id.btn_picker_cancel);
		mBtnCancel.setOnClickListener(this);
		mBtnDone = (Button) rootView.findViewById(R.id.btn_picker_ok);
		mBtnDone.setOnClickListener(this);
	}

	public boolean isVisible() {
		// Reports false rather than throwing when the panel view was not found.
		return mPanel != null && mPanel.getVisibility() == View.VISIBLE;
	}

	protected void show() {
		mPanel.setVisibility(View.VISIBLE);
		// Offsets are absolute pixels: the child starts 1000 px below its place and reaches it in
		// 333 ms.
		TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 1000,
                Animation.ABSOLUTE, 0);
        animation.setDuration(333);
        // The listener takes no action; show needs nothing after the slide ends.
        animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
        mAnim.startAnimation(animation);
	}

	public void hide() {
		// The reverse slide runs from 0 down to 1000 px in 333 ms.
		TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 1000);
        animation.setDuration(333);
        animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The panel stays visible until the slide ends, so the slide-out can be seen;
				// subclasses can override this hook.
				onHideAnimFinish();
			}
		});
        mAnim.startAnimation(animation);
	}
	
	protected void onHideAnimFinish() {
		mPanel.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity with the fields set in the constructor; clicks from any
		// other view are ignored.
		if (v == mBtnCancel) {
			hide();
		} else if (v == mBtnDone) {
			// Done does not close the panel; onDoneClicked decides whether to call hide.
			onDoneClicked();
		}
	}

	protected abstract void onDoneClicked();
	
}
