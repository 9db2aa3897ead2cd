/*
 * A ViewPager for the ride screen that can be told to hand horizontal drags to the pager even when
 * a child view such as a map would scroll. The public flag drives canScroll, and ACTION_UP clears
 * it and resets the alpha of every registered swipe button.
 */
package com.talnovik.panobike.fragment;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talnovik.panobike.map.MapConst;

import java.util.ArrayList;

public class FragmentStartRideViewPager extends ViewPager{
	/**
	 * gotoBeginningItem jumps straight to this page index.
	 */
	public static final int INT_BEGINNING_ITEM = 6000;

	public boolean mbMapAcceptViewPagerSwipe;
	private ArrayList<View> mListViewAcceptViewPagerSwipe = new ArrayList<View>();
	
	public FragmentStartRideViewPager(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		// The end of any touch turns pager swiping back off, so it is only on during a press.
		if(ev.getAction() == MotionEvent.ACTION_UP){
			mbMapAcceptViewPagerSwipe = false;

			for(View v : mListViewAcceptViewPagerSwipe){
				v.setAlpha(MapConst.SWIPE_BUTTON_ALPHA_UNPRESSED);
			}
		}

		return super.onTouchEvent(ev);
	}
	
    public void gotoBeginningItem(){
    	setCurrentItem(INT_BEGINNING_ITEM);
    }
    
    public void setViewAcceptViewPagerSwipe(View view){
    	mListViewAcceptViewPagerSwipe.add(view);
    }
    
	@Override
	protected boolean canScroll(View v,boolean checkV,int dx,int x,int y){
		// ViewPager asks this before taking a drag; returning true claims the child can scroll and
		// keeps the drag in the child, so the pager takes it only while the flag is set, whatever
		// the view or offset.
		return !mbMapAcceptViewPagerSwipe;
	}    
}
