/*
 * Shows a dialog that lists users to mark as favorites. onCreateView inflates the layout.
 * onActivityCreated then fills mUserItemList with one other-user header and twenty placeholder
 * users, attaches an adapter that reads that same list, and wires the OK and cancel buttons
 * through DFBase.setupButtons. readData, saveData and updateView do nothing, so OK passes the
 * default checkData and only dismisses the dialog.
 */
package com.talnovik.panobike.dialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.R;
import com.talnovik.panobike.data.PanobikeUserItem;
import com.talnovik.panobike.data.UserItem;
import com.talnovik.panobike.data.UserSection;

import java.util.ArrayList;
import java.util.List;

public class DFAddFavorite extends DFBase {
	private final List<UserItem> mUserItemList = new ArrayList<UserItem>();
	private ListView mLvPanobikeUser;
	private UserListAdapter mListAdapter;
	
	@Override
	DLGID getDialogId() {
		return DLGID.ADD_FAVORITE;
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		UtilDBG.logMethod();

		return inflater.inflate(R.layout.df_add_favorite, container);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// DFBase does not set mActivity, so each subclass assigns it here before the adapter and
		// the header click handlers use it.
		mActivity = getActivity();
		View rootView = getView();
		
		// The list is filled before the adapter is attached, so the first layout pass sees all 21
		// rows: one header plus 20 users.
		loadPanobikeUsers();
		mListAdapter = new UserListAdapter(mActivity);
		mLvPanobikeUser = (ListView)rootView.findViewById(R.id.lv_favorite_users);
		mLvPanobikeUser.setAdapter(mListAdapter);
		
		setupButtons(rootView);
	}	
	
	private void loadPanobikeUsers() {
		
		// The list is a final field that outlives the view. Clearing it stops a repeat
		// onActivityCreated from appending a second set of rows.
		if(mUserItemList.size()>0){
			mUserItemList.clear();
		}

    	mUserItemList.add(new UserSection(false));
    	// Adds twenty placeholder users, each flagged as not a favorite. No name or photo is set
    	// here.
    	for(int i = 0; i < 20; i++){
    		PanobikeUserItem puItem = new PanobikeUserItem();
    		puItem.isFavorite = false;
    		mUserItemList.add(puItem);
    	}
	}
	
	private class ItemViewHolder {
		TextView txtName;
		ImageView imgPhoto;
		ImageView imgCheck;
		
		public ItemViewHolder(View viewGroup) {
			txtName = (TextView) viewGroup.findViewById(R.id.text_user_name);
			imgPhoto = (ImageView) viewGroup.findViewById(R.id.img_user_photo);
			imgCheck = (ImageView) viewGroup.findViewById(R.id.img_check);
		}
	}
	
	private class UserListAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		
		public UserListAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mUserItemList.size();
		}

		/**
		 * getView reads rows straight from mUserItemList. getItem returns null and getItemId
		 * returns 0 for every position.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			UserItem userItem = mUserItemList.get(position);
			if (userItem.isOtherUserSection()) {// Divider
				view = mLayoutInflater.inflate(R.layout.divider_panobike_user, null);
				view.setEnabled(false);
			} else {
				view = mLayoutInflater.inflate(R.layout.listitem_panobike_user, null);
				ItemViewHolder itemHolder = new ItemViewHolder(view);
				// The user photo is hidden in this dialog. The holder's name and check views are
				// looked up but not set.
				itemHolder.imgPhoto.setVisibility(View.GONE);
			}
			return view;
		}
	}

}
