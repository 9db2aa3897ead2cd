/*
 * Drives a pop-up list of options for one accessory. show() sets which buttons are visible from
 * the accessory type and connection state, gives the first and last visible ones top and bottom
 * backgrounds, and slides the list up into view. Any click maps the button to a result, slides the
 * list away and reports that result to the listener with the type saved by the last show().
 */
package com.talnovik.panobike.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.R;

public class AccOptionsPanel implements View.OnClickListener{

	private ActivityMain mActivity;
	
	public enum AccOptionsType{
		Unknown,
		HRM,
		CSC,
	}
	
	public enum AccOptionsResult{
		Unknown,
		Connect,
		Disconnect,
		EditName,
		Delete,
		Edit,
		Cancel,
	}
	
	public interface OnAccOptionsPressedListener{
		public void onOptionsPress(AccOptionsType type,AccOptionsResult
									result);
	}
	
	private OnAccOptionsPressedListener mListener;
	/**
	 * Saved by show() and sent back with every click, so a click reports the type last shown.
	 */
	private AccOptionsType mOptionsType;	
	
	private Button mBtnConnect;
	private Button mBtnDisconnect;
	private Button mBtnEditName;
	private Button mBtnDelete;
	private Button mBtnEdit;
	private Button mBtnCancel;
	
	private View mPanel;
	private View mAnim;
	
	public void setListener(OnAccOptionsPressedListener listener){
		mListener = listener;
	}
	
	
	public AccOptionsPanel(ActivityMain activity,View rootView){
		
		mActivity = activity;
		
		mBtnConnect = (Button)rootView.findViewById(R.id.btn_options_connect);
		mBtnConnect.setOnClickListener(this);
				
		mBtnDisconnect = (Button)rootView.findViewById(R.id.btn_options_disconnect);
		mBtnDisconnect.setOnClickListener(this);
		
		mBtnEditName = (Button)rootView.findViewById(R.id.btn_options_edit_name);
		mBtnEditName.setOnClickListener(this);
		
		mBtnDelete = (Button)rootView.findViewById(R.id.btn_options_delete);
		mBtnDelete.setOnClickListener(this);
	
		mBtnEdit = (Button)rootView.findViewById(R.id.btn_options_edit);
		mBtnEdit.setOnClickListener(this);
		
		mBtnCancel = (Button)rootView.findViewById(R.id.btn_options_cancel);
		mBtnCancel.setOnClickListener(this);
		
		mPanel = rootView.findViewById(R.id.layout_acc_options);
		mPanel.setVisibility(View.GONE);	
		
		// Only this view is animated; mPanel is the view whose visibility is toggled.
		mAnim = rootView.findViewById(R.id.options_animation);
	}
	
	public void show(AccOptionsType type, boolean isConnected){
		
		mPanel.setVisibility(View.VISIBLE);
		mActivity.getActionBar().setHomeButtonEnabled(false);
		
		// Starts 1000 pixels below its place and slides up to it in 333 ms.
		Animation animation = new TranslateAnimation(0,0,1000,0);
		animation.setDuration(333);		
		animation.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {				
			}

			@Override
			public void onAnimationStart(Animation animation) {				
			}			
		});
		
		mOptionsType = type;
		
		mBtnConnect.setVisibility((isConnected)?View.GONE:View.VISIBLE);
		mBtnDisconnect.setVisibility((isConnected)?View.VISIBLE:View.GONE);
		
		// EditName and Delete appear only for HRM, Edit only for CSC; Unknown shows neither, only
		// the connect choice.
		mBtnEditName.setVisibility((type == AccOptionsType.HRM)?View.VISIBLE:View.GONE);
		mBtnDelete.setVisibility((type == AccOptionsType.HRM)?View.VISIBLE:View.GONE);
		
		mBtnEdit.setVisibility((type == AccOptionsType.CSC)?View.VISIBLE:View.GONE);
		
		// Find the first and last visible buttons; Cancel is not in the list and keeps its own
		// background.
		View viewTop = null;
		View viewBtm = null;
		View[] list = {mBtnConnect,mBtnDisconnect,mBtnEditName,mBtnDelete,mBtnEdit};
		for(View v:list){
			
			if(v!=null){
				if(v.getVisibility() == View.VISIBLE){
					if(viewTop == null){viewTop = v;}
					viewBtm = v;
				}
			}
		}
		
		for(View v:list){
			
			if(v != null){
				
				int idDrawable = R.drawable.options_center_bg;
				// A single visible button gets the top background, since the top check runs first;
				// for a connected CSC, Disconnect is top and Edit is bottom.
				if(v == viewTop){
					idDrawable = R.drawable.options_top_bg;
				}else if(v == viewBtm){
					idDrawable = R.drawable.options_bottom_bg;
				}
				v.setBackground(mActivity.getResources().getDrawable(
								idDrawable));
			}
		}
		
		mAnim.startAnimation(animation);
	}
	
	public void hide(){
		
		// Slides down 1000 pixels; the panel is set to GONE only when this ends, so it stays
		// visible while it moves.
		Animation animation = new TranslateAnimation(0,0,0,1000);
		animation.setDuration(333);		
		animation.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				
				mPanel.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {				
			}

			@Override
			public void onAnimationStart(Animation animation) {				
			}			
		});
		
		// The home button comes back at once, without waiting for the slide to finish.
		mActivity.getActionBar().setHomeButtonEnabled(true);
		mAnim.startAnimation(animation);
	}

	@Override
	public void onClick(View v) {
		
		// A click from any other view still hides the list and reports Unknown.
		AccOptionsResult result = AccOptionsResult.Unknown;
		if(v != null){
			
			if(v == mBtnConnect){
				result = AccOptionsResult.Connect;
			}else if(v == mBtnDisconnect){
				result = AccOptionsResult.Disconnect;
			}else if(v == mBtnEditName){
				result = AccOptionsResult.EditName;
			}else if(v == mBtnDelete){
				result = AccOptionsResult.Delete;
			}else if(v == mBtnEdit){
				result = AccOptionsResult.Edit;
			}else if(v == mBtnCancel){
				result = AccOptionsResult.Cancel;
			}
			
			// The slide-out starts before the listener runs, so a listener that calls show() again
			// restarts the animation.
			hide();
			
			if(mListener != null){
				mListener.onOptionsPress(mOptionsType, result);
			}
		}
	}
}
