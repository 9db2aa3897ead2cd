/*
 * Shows the first-launch introduction screen under a clickable action bar and moves on from it
 * with a cover animation. Both the up button and back go through showRideScreen. That method
 * inflates a cover layout, adds it above the window's content and animates it in. When the
 * animation ends, the App is asked whether its cloud is upgraded; only if it is not does the main
 * activity start and this one finish. The mbCoverShown flag is set on the first call and never
 * cleared, so the cover is built once per instance.
 */
package com.talnovik.panobike;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ActivityFirstLaunchIntroduction extends FragmentActivity {
	
	private ActionBar mActionBar = null ;

    // Variables
    private App mApp;
    // Set by the first up or back, so later presses add no second cover or main screen.
    private boolean mbCoverShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_first_launch_introduction);
        
        // Init ActionBar
        mActionBar = getActionBar();
        // Makes the home icon clickable, so a tap reaches onOptionsItemSelected as
        // android.R.id.home. Hiding the home icon does not stop that.
        mActionBar.setHomeButtonEnabled(true) ;
        mActionBar.setDisplayShowHomeEnabled(false) ;
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg2)) ;
        changeActionBarTitleColor() ;
        
        mApp = (App)getApplication() ;
    }

   	private void changeActionBarTitleColor()
   	{
    	// Looks up the framework's action bar title view by resource name. getIdentifier returns 0
    	// when no such id exists, which is why only positive ids are used.
    	int id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (id > 0) {
            // The title may not be in this activity's view tree, so a null result leaves the
            // colour unchanged.
            TextView title = (TextView) findViewById(id);
            if (title != null) {
               	title.setTextColor(Color.BLACK) ;
            }
        }
   	}    

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        switch (item.getItemId()) 
        {
            case android.R.id.home:  			// up button pressed
            	showRideScreen() ;
                break;
            default:
                break;
        }

        // The superclass is still called after the cover starts, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() {
    	// Back never calls super, so this activity is not closed here; it runs the cover animation
    	// instead.
    	showRideScreen() ;
    }    
    
    private void showRideScreen() 
    {    	    	
    	if (mbCoverShown)
    		return;
    	mbCoverShown = true;
    	// The cover is added to the grandparent of the content frame rather than to the content
    	// frame, so it sits outside the area setContentView fills.
    	ViewGroup viewGrpActionBarPlusAppWindow = (ViewGroup)findViewById(android.R.id.content).getParent();
    	ViewGroup viewGrpRoot = (ViewGroup)viewGrpActionBarPlusAppWindow.getParent();
    	
    	LayoutInflater inflater = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);         	
    	// Inflating with a null parent means the cover root's layout_* attributes are not applied;
    	// addView then gives it default layout parameters.
    	final View viewCover = inflater.inflate(R.layout.activity_first_launch_introduction_cover , null);         	    	     	
    	
    	viewGrpRoot.addView(viewCover) ;
    	   	    	
        ObjectAnimator animHideCurrentScreen = (ObjectAnimator) AnimatorInflater.loadAnimator(this,R.animator.show_first_launch_introduction_cover);
        animHideCurrentScreen.addListener(new Animator.AnimatorListener() {
        
        	@Override
			public void onAnimationStart(Animator animator) {
			}
        
        	@Override
			public void onAnimationRepeat(Animator animator) {
			}
        
        	@Override
			public void onAnimationEnd(Animator animator) {
				
				 // Only when the cloud is not upgraded does the main screen start, and this
				 // activity closes; otherwise the cover stays and this activity remains open.
				 if(!mApp.isMXWCloudUpgraded() ) 
				 {
					Intent it = new Intent(ActivityFirstLaunchIntroduction.this,ActivityMain.class);
		            startActivity(it) ;
		            finish() ;
				 }      				
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}
        
        	
        });
        // The target is set only after loading, so the animated properties apply to the cover and
        // not to the screen beneath it.
        animHideCurrentScreen.setTarget(viewCover);
                 	        	        	
        animHideCurrentScreen.start();    
                          
    }
    
}
