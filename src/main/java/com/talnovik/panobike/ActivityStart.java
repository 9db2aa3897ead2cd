/*
 * Entry activity that decides between the first-launch flow and the normal start. It reads a
 * persisted first-launch flag, hands it and itself to the App, and initialises the database. It
 * then checks Google Play services. A recoverable problem shows the system repair dialog; any
 * other problem shows a dialog that finishes the activity. When services are usable, the screen is
 * locked to portrait. An unfinished first launch hosts FContainerFirst until onSaveFinish opens
 * the introduction and saves the flag. Otherwise a start animation plays, after which the main
 * activity opens if the cloud is not upgraded.
 */
package com.talnovik.panobike;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.belrenor.ui.WarningUtil;
import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.fragment.FContainerFirst;

public class ActivityStart extends ActivityPanobike implements FContainerFirst.OnFirstLaunchListener {      
   
	private SharedPreferences mSharedPref ;
    
    private static final int REQUEST_RECOVER_GOOGLE_PLAY_SERVICES = 1001;
        
    private FContainerFirst mContainerFirst; 
    
    private App mApp ;
    
    /**
     * The preference file name and key under which completion of the first launch is stored. The
     * key defaults to false, so a fresh install starts the first-launch flow.
     */
    private final String PREFERENCE_KEY = "com.talnovik.panobike.preferences.ActivityStart" ;
    private final String KEY_FINISH = "is_first_finish";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        
        // Init shared preferences
        mSharedPref = this.getSharedPreferences(PREFERENCE_KEY, MODE_PRIVATE);
                        
        final boolean isFirstFinish = mSharedPref.getBoolean(KEY_FINISH, false);
                
        mApp = (App) getApplication();    
        
        mApp.setActivityStart( this ) ;
        
        mApp.setFirstLaunchFinish( isFirstFinish ) ; 
        
        // The database is initialised before the Play services check, so this happens even when
        // services are missing.
        mApp.initDatabase() ;
        
        // Check if the proper version of google play services is exits
        int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (available != ConnectionResult.SUCCESS) 
        {
        	// The repair dialog carries REQUEST_RECOVER_GOOGLE_PLAY_SERVICES, so its outcome
        	// returns through onActivityResult.
        	if (GooglePlayServicesUtil.isUserRecoverableError(available)) 
        	{
        		// Tell the user to update google play services
        		GooglePlayServicesUtil.getErrorDialog(available, this, REQUEST_RECOVER_GOOGLE_PLAY_SERVICES).show();
            }
        	else
			{
				// This device does not support the version of Google Play services in this APK.
        		showDlgCannotRunWithoutGooglePlayServices() ;	
        		
			}        	
        } 
        else
        { // Google play servcies is ok.
        	// Portrait is requested only on the path where Play services are usable.
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (!mApp.isFirstLaunchFinish()) {
               
            	// Start first launch procedure.
            	startFirstLaunch( savedInstanceState);
              	
            } else {

            	// Start Animation
        		setContentView(R.layout.activity_start);	
            	
        		// setTarget on the AnimatorSet passes linLayStart to every child animator in the
        		// set.
        		final AnimatorSet animStart = (AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.activity_start);
                
                final LinearLayout linLayStart = (LinearLayout) findViewById(R.id.linLayStart) ;
                
                animStart.setTarget( linLayStart );
                animStart.addListener( new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						linLayStart.setBackgroundColor( Color.BLACK ) ;
						
						// When the cloud is upgraded, nothing is started and this activity stays
						// open on the black layout.
						if( !mApp.isMXWCloudUpgraded() )
			        	{
					    	Intent it = new Intent(ActivityStart.this,ActivityMain.class);
				            startActivity(it) ;
				            finish() ;
			        	} 			        	
						
					}
                });
                animStart.start() ;
        		                
            }
        }   
    }       
    
  @Override
  protected void onPause() {		
      super.onPause() ;	      
  }
  
  @Override
  protected void onResume() {
  	super.onResume() ;

  }  
    
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
  	// Only the Play services request code is handled here. Every other code falls through to the
  	// shared handling below.
  	switch( requestCode )
  	{
  		case REQUEST_RECOVER_GOOGLE_PLAY_SERVICES:
  		{
  			// A cancelled repair leads to the blocking dialog, whose only button finishes the
  			// activity.
  			if(resultCode == Activity.RESULT_CANCELED)
  			{  				  				
  		        showDlgCannotRunWithoutGooglePlayServices() ;  				
  			}  			
  			else
  			{
  				// Play services are usable now: onCreate runs again and goes on with the start.
  				recreate() ;
  			}
  			break ;
  		}	  		
  	}
  	// The superclass call comes after the switch, so its crop handling and result listener also
  	// run for the Play services code.
  	super.onActivityResult(requestCode, resultCode, data) ;
  	// mContainerFirst is set only in startFirstLaunch, so results are forwarded only once first
  	// launch has started and while it is unfinished.
  	if( !mApp.isFirstLaunchFinish() && mContainerFirst != null )
  	{
  		mContainerFirst.onActivityResult(requestCode, resultCode, data) ;  		
  	}
  }  
    
  @Override
  protected void onSaveInstanceState(Bundle outstate) {
     super.onSaveInstanceState(outstate);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  private void finishFirstLaunch() 
  {
    // commit writes the flag synchronously. Its boolean result is not checked.
    if (mSharedPref != null) 
    {
      SharedPreferences.Editor editor = mSharedPref.edit();
      editor.putBoolean(KEY_FINISH, true);
      editor.commit();
    } 
  }
 
  private void startFirstLaunch( Bundle savedInstanceState) 
  {   	  	  	
    // This layout must provide container_first, which is where the fragment is added.
    setContentView(R.layout.activity_first_launch);
          	
	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	
	if (ft == null ) {
	  UtilDBG.e("showContainerFirst, can not get FragmentTransaction");
	} 
	else 
	{	  
		// A container the fragment manager restored is used again, not covered by a second one.
		if (mContainerFirst == null)
			mContainerFirst = (FContainerFirst) getSupportFragmentManager().findFragmentByTag("FIRST_LAUNCH");
		// A new container is created and added under the "FIRST_LAUNCH" tag only when neither a
		// field value nor a tagged fragment exists.
		if (mContainerFirst == null) {
			mContainerFirst = new FContainerFirst();
		    ft.add(R.id.container_first, mContainerFirst, "FIRST_LAUNCH");
		} 

		// The listener is set on both new and restored containers, so onSaveFinish reaches this
		// activity in either case.
		mContainerFirst.setListener(this);
		ft.show(mContainerFirst);
		ft.commit();
		
		// Executing pending transactions runs the commit now, so the fragment is attached before
		// onCreate returns.
		getSupportFragmentManager().executePendingTransactions();
	}
  }  
  
  public void restoreUserProfileFinish()
  {
	  UtilDBG.d("[MORGAN] restoreUserProfileCompleted !!!!!!" ) ;
	  
	  // Relies on startFirstLaunch having set mContainerFirst.
	  mContainerFirst.gotoProfile() ;	  
  }
  
  public void loginFailed(int errorCode)
  {
	  UtilDBG.d("[MORGAN] loginFailed - errorCode = " + errorCode ) ;
	  
	  // Codes 101 and 102 show login-failure dialogs, and 108 and 109 show registration-failure
	  // dialogs. Any other code shows nothing.
	  switch( errorCode )
	  {
      	case 101:
      	{	   
      	   WarningUtil.showDialogOK(this, R.string.warning_login_failed_title, R.string.warning_email_not_found) ;   	       
      	   break ;
		}
	    case 102:
	    {	    	

	       WarningUtil.showDialogOK(this, R.string.warning_login_failed_title, R.string.warning_login_failed_content) ;	    						
	       break ;
	    }
	    
	    case 108:
	    {	    	

	       WarningUtil.showDialogOK(this, R.string.warning_register_failed_title, R.string.warning_email_registered) ;	    						
	       break ;
	    }
	    
	    case 109:
	    {
	    	WarningUtil.showDialogOK(this, R.string.warning_register_failed_title, R.string.warning_email_invalid) ;	    	
	    	break ;
	    }	     	   	
	  }// switch	  
  }
  
  private void startActivityFirstLaunchIntroduction(){
  	
      Intent it = new Intent(this,ActivityFirstLaunchIntroduction.class);
      startActivity(it) ;
      // Finishing removes this activity, so back from the introduction does not return here.
      finish() ;
  }
  
  public void showDlgCannotRunWithoutGooglePlayServices()
  {
     	AlertDialog.Builder altDlg = new AlertDialog.Builder(this);
  	    altDlg.setTitle(getString(R.string.information));
  	    altDlg.setMessage(getString(R.string.activity_start_alert_msg_without_google_play_services));
  	    altDlg.setIcon(android.R.drawable.ic_dialog_info);
  	    // The dialog cannot be cancelled, which leaves OK, and its finish(), as the only way out.
  	    altDlg.setCancelable(false);
  	    
  	    altDlg.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {			
			
			finish();
		}
	});
  	    altDlg.show();
  }
  
  @Override
  public void onSaveFinish() 
  {	  	 
	  // The introduction is started first and the flag saved second. On the next launch the flag
	  // is true, so the animated start path runs instead.
	  startActivityFirstLaunchIntroduction();
	  finishFirstLaunch();  		 	  	  	  
  }

}
