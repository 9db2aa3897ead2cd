/*
 * Extends SimpleAdapter to style the side menu rows after the normal key-to-view binding. The row
 * at the selected position gets the selected background, a yellow icon and yellow text; every
 * other row gets the unselected background, a white icon and white text. The Setting and Tutorial
 * rows also show a badge while SharedPrefWrapper reports their new feature as unread. Drawer sets
 * the selection and then calls notifyDataSetChanged to redraw.
 */
package com.talnovik.panobike.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.R;
import com.talnovik.panobike.SharedPrefWrapper;

import java.util.List;
import java.util.Map;

public class DrawerSimpleAdapter extends SimpleAdapter {
	/**
	 * -1 means no row is highlighted, because no position equals it.
	 */
	private int miSelectedItem = -1;
	/**
	 * Icon arrays are indexed by row position, one entry for each of the five rows in Drawer's
	 * list.
	 */
	private int[] mSideMenuItemIconUnselected = {R.drawable.drawer_white_ride, R.drawable.drawer_white_history, R.drawable.drawer_white_device, R.drawable.drawer_white_setting, R.drawable.drawer_white_tutorial};
	private int[] mSideMenuItemIconSelected = {R.drawable.drawer_yellow_ride, R.drawable.drawer_yellow_history, R.drawable.drawer_yellow_device, R.drawable.drawer_yellow_setting, R.drawable.drawer_yellow_tutorial};
	private SharedPrefWrapper mPrefWrapper;

	public DrawerSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		
		this.mPrefWrapper = SharedPrefWrapper.newInstance(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View currView = super.getView(position, convertView, parent);

		// Set Text TextView
		TextView txtView = (TextView)currView.findViewById(R.id.txtView);
		
		// The icon set here replaces the one SimpleAdapter bound from the imgView key.
		if(position == this.miSelectedItem) {
			// TextView and Background Set Selected Style
			currView.setBackgroundResource(R.drawable.side_menu_item_bg_selected_selector);
			((ImageView)currView.findViewById(R.id.imgView)).setImageResource(this.mSideMenuItemIconSelected[position]);
			// Opaque yellow text, matching the yellow icon set.
			txtView.setTextColor(Color.argb(255, 254, 225, 0));
		} else {
			// TextView and Background Set UnSelected Style
			currView.setBackgroundResource(R.drawable.side_menu_item_bg_unselected_selector);
			((ImageView)currView.findViewById(R.id.imgView)).setImageResource(this.mSideMenuItemIconUnselected[position]);
			txtView.setTextColor(Color.argb(255, 255, 255, 255));
		}
		//檢查通知是否有更新
		// A reused row may still show another row's badge.
		currView.findViewById(R.id.img_notification).setVisibility(View.GONE);
		// Only the Tutorial and Setting positions can make the badge visible again; each check
		// ignores every other position.
		checkTutorialNotification(currView, position);
		checkSettingNotification(currView, position);
		
		return currView;
	}
	
	/**
	 * The flag is read on each redraw, so marking the tutorial as read in Drawer hides the badge
	 * on the next notifyDataSetChanged.
	 */
	private void checkTutorialNotification(View view, int position){
		if(position == Drawer.INDEX_TUTORIAL){
			View view_notification = view.findViewById(R.id.img_notification);
			if (!mPrefWrapper.isReadTutorialNewFeature()){
				view_notification.setVisibility(View.VISIBLE);
			} else {
				view_notification.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Same rule as the tutorial badge, driven by the new-setting flag.
	 */
	private void checkSettingNotification(View view, int position){
		if(position == Drawer.INDEX_SETTING){
			View view_notification = view.findViewById(R.id.img_notification);
			if (!mPrefWrapper.isReadNewSetting()){
				view_notification.setVisibility(View.VISIBLE);
			} else {
				view_notification.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Does not redraw by itself; callers follow it with notifyDataSetChanged.
	 */
	public void setSelectedItem(int item) {
		this.miSelectedItem = item;
		UtilDBG.d("DrawerSimpleAdapter > setSelectedItem() > miSelectedItem = " + this.miSelectedItem);
	}
	
}
