/*
 * Shows a dialog that lists users to add to a group, split into a favorites section and an
 * other-users section. onActivityCreated builds mUserItemList as a favorite header, five favorite
 * placeholders, an other-user header and five more placeholders, twelve rows in all. The adapter
 * turns each header into a divider. The favorites divider carries an edit icon that opens
 * DFAddFavorite on top of this dialog. The data hooks are empty, so OK only dismisses.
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
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.R;
import com.talnovik.panobike.data.PanobikeUserItem;
import com.talnovik.panobike.data.UserItem;
import com.talnovik.panobike.data.UserSection;

import java.util.ArrayList;
import java.util.List;

public class DFAddTeammates extends DFBase {
	private final List<UserItem> mUserItemList = new ArrayList<UserItem>();
	private ListView mLvPanobikeUser;
	private UserListAdapter mListAdapter;

	@Override
	DLGID getDialogId() {
		return DLGID.ADD_TEAMMATES;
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

		return inflater.inflate(R.layout.df_add_teammates, container);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// mActivity is set here because the adapter's inflater and the edit-icon handler both
		// depend on it.
		mActivity = getActivity();
		View rootView = getView();

		// The list is filled before the adapter is attached, so the first pass sees all twelve
		// rows.
		loadPanobikeUsers();
		mListAdapter = new UserListAdapter(mActivity);
		mLvPanobikeUser = (ListView) rootView.findViewById(R.id.lv_users);
		mLvPanobikeUser.setAdapter(mListAdapter);

		setupButtons(rootView);
	}

	private void loadPanobikeUsers() {

		// Clearing the list first stops a repeat onActivityCreated from doubling the rows.
		if (mUserItemList.size() > 0) {
			mUserItemList.clear();
		}

		// Favorites section: one header built with true, then five users flagged isFavorite.
		mUserItemList.add(new UserSection(true));
		for (int i = 0; i < 5; i++) {
			PanobikeUserItem puItem = new PanobikeUserItem();
			puItem.isFavorite = true;
			mUserItemList.add(puItem);
		}

		// Other-users section: one header built with false, then five users flagged as
		// non-favorites.
		mUserItemList.add(new UserSection(false));
		for (int i = 0; i < 5; i++) {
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
			if (userItem.isFavoriteSection()) { // Divider
				view = mLayoutInflater.inflate(R.layout.divider_favorite_user, null);
				// The edit icon opens the favorites dialog over this one. The cast means the host
				// activity must be an ActivityMain, or a ClassCastException is thrown.
				view.findViewById(R.id.img_edit).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						DFBase dlgAddFavorite = new DFAddFavorite();
						// Passing false lets showHelper skip the dialog when the activity refuses
						// new popups.
						dlgAddFavorite.showHelper((ActivityMain) mActivity, false);
					}
				});
			} else if (userItem.isOtherUserSection()) {// Divider
				view = mLayoutInflater.inflate(R.layout.divider_panobike_user, null);
				// The other-user divider is disabled. The favorites divider stays enabled, so its
				// edit icon can be tapped.
				view.setEnabled(false);
			} else {
				view = mLayoutInflater.inflate(R.layout.listitem_panobike_user, null);
				// Views are looked up into the holder but nothing is bound to them.
				ItemViewHolder itemHolder = new ItemViewHolder(view);
			}
			return view;
		}
	}

}
