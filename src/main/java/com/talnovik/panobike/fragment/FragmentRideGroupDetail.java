/*
 * Shows one ride group's detail inside the main activity. onCreate caches the activity and
 * application. onCreateView inflates the layout and turns on this fragment's options menu. The
 * activity calls fillInRideGroupDetail only after the view exists, because it reads the view; it
 * looks the group up by index in the application's shared list and writes the group's name and
 * members into one text view. When the slide-out exit animation ends, the activity is asked to
 * reset the ride group list's background.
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
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.data.RideGroup;

import java.util.ArrayList;

public class FragmentRideGroupDetail extends Fragment
{
	private App mApp;
	private ActivityMain mActivityMain;
	/**
	 * Holds the index of the group currently shown in the application's ride group list;
	 * fillInRideGroupDetail sets it.
	 */
	private int miIndexRideGroup;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The host must be an ActivityMain, or this cast throws ClassCastException; both later
        // callbacks and the menu depend on this reference.
        mActivityMain = (ActivityMain) getActivity();
        mApp = (App) mActivityMain.getApplication();
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
    	// Without this call, the fragment manager never calls onCreateOptionsMenu or
    	// onOptionsItemSelected for this fragment.
    	this.setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_ride_group_detail, container, false);
	}
    
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        Animation anim;
        
        switch(nextAnim)
        {
	        // Only the slide-out-to-right exit animation gets a listener. When it finishes, the
	        // activity resets the ride group list background. The fragment manager puts its own
	        // listener on the animation it is given, so this one goes inside a set. Every other
	        // animation uses the default.
	        case R.anim.fragment_out_from_right_side:
	        {
	            anim = AnimationUtils.loadAnimation(mActivityMain, nextAnim);
	            anim.setAnimationListener(new Animation.AnimationListener()
	            {
	                @Override
	                public void onAnimationStart(Animation animation)
	                {
	                }
	
	                @Override
	                public void onAnimationRepeat(Animation animation)
	                {
	                }
	
	                @Override
	                public void onAnimationEnd(Animation animation)
	                {
	                	mActivityMain.resetFragmentRideGroupListBackground();
	                }
	            });
	            AnimationSet animSet = new AnimationSet(false);
	            animSet.addAnimation(anim);
	            anim = animSet;
	            break;
	        }

	        default:
	            anim = super.onCreateAnimation(transit, enter, nextAnim);
	            break;
        }
        
        return anim;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
        super.onActivityCreated(savedInstanceState);

        View rootView = getView();
        View linLayRootFragment = rootView.findViewById(R.id.linLayFragmentRideGroupDetailRoot);
        // Setting even a null click listener makes the root view clickable, so it takes taps
        // inside its area instead of letting them reach views stacked beneath this fragment.
        linLayRootFragment.setOnClickListener(null);
	}
	
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
    	// Hides the items already in the menu that use group id 0, the default group, such as the
    	// activity's own items. This must happen before inflating, because the fragment's items
    	// are added afterwards and so stay visible.
    	menu.setGroupVisible(0, false);
    	inflater.inflate(R.menu.fragment_ride_group_detail, menu);

    	mActivityMain.setActionBarTitleForRideGroupDetail();
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.menuItemFragmentRideGroupDetailDeleteRideGroup:
            {
	        	AlertDialog.Builder altDlg = new AlertDialog.Builder(mActivityMain);
	        	altDlg.setTitle("Warning");
	        	altDlg.setMessage("Function not implemented yet.");
	        	altDlg.setIcon(android.R.drawable.ic_dialog_info);
	        	altDlg.setPositiveButton(R.string.button_ok, null);
	        	altDlg.show();
            	break;
            }

            default:
            	break;
        }
        
    	return super.onOptionsItemSelected(item);
    }
    
    public void fillInRideGroupDetail(int iIndexRideGroup, ArrayList<String> listGroupMember)
    {
    	miIndexRideGroup = iIndexRideGroup;
    	
    	// The index must be valid for mApp.mListRideGroup, and getView() below must be non-null,
    	// so this runs only after onCreateView.
    	RideGroup rideGroup = mApp.mListRideGroup.get(iIndexRideGroup);
    	
    	TextView txtDebug = (TextView)getView().findViewById(R.id.txtDebug);
    	txtDebug.setText(rideGroup.msName);
    	
    	// Each member goes on its own line after the group name, e.g. name "Alpha" with members
    	// ["m1","m2"] gives "Alpha\nm1\nm2"; an empty list leaves just the name.
    	for(String sMemberName : listGroupMember)
    	{
    		txtDebug.append("\n" + sMemberName);
    	}
    }
}
