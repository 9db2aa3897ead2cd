/*
 * Lists the app's ride groups, followed by one extra non-clickable placeholder row, and opens a
 * group's detail through the activity when its row is tapped. The inner adapter reads
 * mApp.mListRideGroup directly on every call, so updateRideGroupList only has to signal a data
 * change. The adapter remembers the last tapped position and its row view, so the activity can
 * later clear or restore that row's selected state through resetRideGroupItemBackground and
 * setRideGroupItemSelected. The Activity and App references are taken in onCreate, before the
 * adapter that depends on them is created.
 */
package com.talnovik.panobike.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.data.RideGroup;

public class FragmentRideGroup extends Fragment {

	/**
	 * One row per ride group, plus a trailing placeholder row at index size(); getItem returns
	 * null, and item ids are just positions.
	 */
	public class RideGroupListAdapter extends BaseAdapter {

        private int miSelectedItem = -1;
        private View mViewSelected = null;
		private LayoutInflater mLayoutInflater;
		
		public RideGroupListAdapter() {
			mLayoutInflater = LayoutInflater.from(mActivityMain);
		}
		
		@Override
		public int getCount() {
			// The +1 adds the placeholder row, so an empty group list still shows one row.
			return mApp.mListRideGroup.size() + 1;
		}
	
		@Override
		public Object getItem(int position) {
			return null;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}

        @Override
        public boolean isEnabled(int position) {
            // The placeholder row is disabled, so tapping it never reaches the item click
            // listener.
            return (position == mApp.mListRideGroup.size()) ? false : super.isEnabled(position);
        }

		/**
		 * Two row layouts share one recycler; a recycled view is reused only if it contains the
		 * layout's marker view (txtInDummyItem or txtGroupName), otherwise a fresh row is
		 * inflated. Whenever the stored selected position is rendered, mViewSelected is updated to
		 * the view now showing it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup vItem;
            // dummy item
            if(position == mApp.mListRideGroup.size()) {
                if(convertView == null) { // no view exists
                    vItem = (ViewGroup) mLayoutInflater.inflate(R.layout.fragment_ride_group_list_item_dummy, null);
                } else {
                    // find a view exists
                    if(convertView.findViewById(R.id.txtInDummyItem) != null) {
                        vItem = (ViewGroup) convertView;
                    } else {
                        // recycled view is of another type, inflate a new one
                        vItem = (ViewGroup) mLayoutInflater.inflate(R.layout.fragment_ride_group_list_item_dummy, null);
                    }
                }

                Animation animItem = AnimationUtils.loadAnimation(mActivityMain, R.anim.fragment_history_ride_data_list_item_anim);

                // Delay grows with position: with 3 groups the placeholder sits at position 3 and
                // starts 60 ms late.
                animItem.setStartOffset(position * RIDE_DATA_LIST_ITEM_ANIMATION_OFFSET);
                vItem.startAnimation(animItem);

                if(position == miSelectedItem) {
                    mViewSelected = vItem;
                }
            }
            // normal item
            else {
                if(convertView == null) { // no view exists
                    vItem = (ViewGroup) mLayoutInflater.inflate(R.layout.fragment_ride_group_list_item, null);
                } else {
                    if(convertView.findViewById(R.id.txtGroupName) != null) {
                        vItem = (ViewGroup) convertView;
                    } else {
                        vItem = (ViewGroup) mLayoutInflater.inflate(R.layout.fragment_ride_group_list_item, null);
                    }
                }

                TextView txtGroupName = (TextView)vItem.findViewById(R.id.txtGroupName);
                ImageView imgViewShowDetail = (ImageView)vItem.findViewById(R.id.imgViewShowDetail);
                RideGroup rideGroup = mApp.mListRideGroup.get(position);

                imgViewShowDetail.setVisibility(View.VISIBLE);
                txtGroupName.setText(rideGroup.msName);

                if(position == miSelectedItem) {
                    mViewSelected = vItem;
                }
            }

			return vItem;
		}

        public void setSelectedItem(int iPosition) {
            miSelectedItem = iPosition;
        }

        public void setSelectedView(View v) {
            mViewSelected = v;
        }

        public View getSelectedView() {
            return mViewSelected;
        }
	}

    private final int RIDE_DATA_LIST_ITEM_ANIMATION_OFFSET = 20;

	private ActivityMain mActivityMain;
    private App mApp;
	private RideGroupListAdapter mRideGroupListAdapter;

    private MenuItem mMenuItem;

	public FragmentRideGroup() {
		
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Later calls cast to ActivityMain and App, so this fragment must be hosted by
        // ActivityMain.
        mActivityMain = (ActivityMain) getActivity();
        mApp = (App) mActivityMain.getApplication();

        mRideGroupListAdapter = new RideGroupListAdapter();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

		return inflater.inflate(R.layout.fragment_ride_group, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		RelativeLayout relativeLayFragmentRideGroupRoot = (RelativeLayout)getView().findViewById(R.id.relativeLayFragmentRideGroupRoot);
		// setOnClickListener makes a view clickable even with a null listener, so taps on empty
		// parts of the root are consumed there.
		relativeLayFragmentRideGroupRoot.setOnClickListener(null);

		ListView listViewRideData = (ListView)getView().findViewById(R.id.listViewRideData);
		listViewRideData.setAdapter(mRideGroupListAdapter);
		listViewRideData.setOnItemClickListener(listViewRideGroupOnItemClick);
		
		updateRideGroupList();
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_ride_group, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Adding a group only shows an information dialog here. Every item, this one included, still
     * goes on to the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuItemAddRideGroup:
                AlertDialog.Builder altDlg = new AlertDialog.Builder(mActivityMain);

                altDlg.setTitle("Warning");
                altDlg.setMessage("Function not implemented yet.");
                altDlg.setIcon(android.R.drawable.ic_dialog_info);
                altDlg.setPositiveButton(R.string.button_ok, null);

                altDlg.show();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void updateRideGroupList() {
		mRideGroupListAdapter.notifyDataSetChanged();
	}

    /**
     * Works on the row view stored at the last tap or by the last getView of that position.
     */
    public void resetRideGroupItemBackground() {
        mRideGroupListAdapter.getSelectedView().setSelected(false);
    }

    public void setRideGroupItemSelected() {
        mRideGroupListAdapter.getSelectedView().setSelected(true);
    }

    /**
     * The tapped row is marked selected and stored in the adapter before the activity opens the
     * detail for that position.
     */
    private AdapterView.OnItemClickListener listViewRideGroupOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            view.setSelected(true);

            mRideGroupListAdapter.setSelectedItem(position);
            mRideGroupListAdapter.setSelectedView(view);

            mActivityMain.showRideGroupDetail(position);
		}	
	};
}
