/*
 * Runs the settings screen: rows that open setting dialogs, plus an auto-pause toggle.
 * onActivityCreated wires the four rows to onClick, loads the toggle state from preferences, and
 * puts a notification icon on the display and map-type rows while their preference says they are
 * unread. onClick chooses a dialog by the tapped row's id; the first tap on an unread row updates
 * the preference, restores the arrow icon and asks the activity to refresh its drawer. The toggle
 * passes its changes to the activity.
 */
package com.talnovik.panobike.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.R;
import com.talnovik.panobike.SharedPrefWrapper;
import com.talnovik.panobike.dialogfragment.DFBase;
import com.talnovik.panobike.dialogfragment.DFDisplay;
import com.talnovik.panobike.dialogfragment.DFMapTypes;
import com.talnovik.panobike.dialogfragment.DFProfile;
import com.talnovik.panobike.dialogfragment.DFSocialAccounts;

public class FragmentSetting extends Fragment implements View.OnClickListener
{
	private ActivityMain mActivityMain;
	private SharedPrefWrapper mPrefWrapper;
	private ToggleButton mToggleAutoPause;
	/**
	 * Assigned only when the display setting is unread at view creation; onClick touches it only
	 * under the same unread check, and the map-type image below follows the same pattern.
	 */
	private ImageView mImgDisplayNext;
	private ImageView mImgMapTypeNext;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mActivityMain = (ActivityMain) getActivity();
        mPrefWrapper = SharedPrefWrapper.newInstance(mActivityMain);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	return inflater.inflate(R.layout.fragment_setting, container, false);
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
        super.onActivityCreated(savedInstanceState);
        
        View rootView = getView();
        LinearLayout linLayRoot = (LinearLayout)rootView.findViewById(R.id.linLayFragmentSettingRoot);
        // A null listener still makes the root clickable, so taps on empty areas are taken here
        // and don't fall through to the views behind.
        linLayRoot.setOnClickListener(null);
        
        rootView.findViewById(R.id.profile_settings).setOnClickListener(this);
        rootView.findViewById(R.id.display).setOnClickListener(this);
        rootView.findViewById(R.id.map_type).setOnClickListener(this);
        rootView.findViewById(R.id.social_accounts).setOnClickListener(this);
        
        mToggleAutoPause = (ToggleButton)rootView.findViewById(R.id.toggle_auto_pause);
        // The saved state is applied before the listener is attached, so this first setChecked
        // doesn't call enableAutoPause.
        mToggleAutoPause.setChecked(mPrefWrapper.isAutoPauseEnabled());
        mToggleAutoPause.setOnCheckedChangeListener(new ToggleAutoPauseListener());
        
        if(!mPrefWrapper.isReadDisplaySetting())
        {
        	mImgDisplayNext = (ImageView)rootView.findViewById(R.id.display_next);
        	mImgDisplayNext.setImageResource(R.drawable.notification_icon);
        }
        
        if(!mPrefWrapper.isReadMapTypeSetting())
        {
        	mImgMapTypeNext = (ImageView)rootView.findViewById(R.id.map_type_next);
        	mImgMapTypeNext.setImageResource(R.drawable.notification_icon);
        }
	}
	
	public void onClick(View v)
	{
		// Stays null if the clicked view's id matches none of the four cases, and then no dialog
		// is shown.
		DFBase dlg = null;
		
		switch(v.getId())
		{
		case R.id.profile_settings:
			dlg = new DFProfile();
			break;
		case R.id.display:
			dlg = new DFDisplay();
			
			// This runs only on a tap while the row is unread, and onActivityCreated gave that
			// row's image field a value under the same condition.
			if(!mPrefWrapper.isReadDisplaySetting())
			{
				mPrefWrapper.readDisplaySetting();
				mImgDisplayNext.setImageResource(R.drawable.next);
				mActivityMain.notifyDrawerUpdate();
			}
			break;
		case R.id.map_type:
			dlg = new DFMapTypes();
			
			if(!mPrefWrapper.isReadMapTypeSetting())
			{
				mPrefWrapper.readMapTypeSetting();
				mImgMapTypeNext.setImageResource(R.drawable.next);
				mActivityMain.notifyDrawerUpdate();
			}
			break;
		case R.id.social_accounts:
			dlg = new DFSocialAccounts();
			break;
		}
		
		if(dlg != null)
			dlg.showHelper(mActivityMain, true);
	}
	
	private class ToggleAutoPauseListener implements CompoundButton.OnCheckedChangeListener
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Passes each checked-state change of the toggle straight to the activity.
			mActivityMain.enableAutoPause(isChecked);
		}
	}
}
