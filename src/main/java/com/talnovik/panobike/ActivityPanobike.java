/*
 * Base activity that routes back presses, activity results and crop results to a single optional
 * listener of each kind. It also runs a pick-then-crop flow for images. An OK result from a
 * gallery or camera request code is sent to the system crop intent with a size chosen by that
 * code. The cropped bitmap returned under PIC_CROP is passed to onCropImageGot and then to the
 * crop listener. canPopupNewDialog needs onCreate to have run first, because that is where its
 * timer is created.
 */
package com.talnovik.panobike;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belrenor.util.UtilDBG;
import com.belrenor.util.UtilTimeElapse;

public abstract class ActivityPanobike extends FragmentActivity {
	
	/**
	 * These request codes must stay distinct, because onActivityResult tells flows apart by code
	 * alone.
	 */
	public static final int PIC_CROP          = 9999 ;
	public static final int GALLERY_PICK_PROFILE = 10001 ;
	public static final int GALLERY_PICK_GROUP = 10002 ;
	public static final int CAMERA_CAPTURE_PROFILE = 10003 ;
	public static final int CAMERA_CAPTURE_GROUP = 10004 ;	
	
    /**
     * Each listener slot holds at most one object. Setting it again replaces the old listener, and
     * setting null removes it.
     */
    private OnBackListener mBackListener = null;    
    private onActivityResultListener mActivityResultListener = null;
    
    public interface OnBackListener {
    	boolean onBackPressed();
    }
    
    public interface onActivityResultListener {
    	void onResult(int requestCode, int resultCode, Intent data);    	
    }

    private onCropImageListener mCropImageListener = null;
    public interface onCropImageListener {
    	void onCropImageGot(Bitmap bp) ;
    }
    
    public void setOnBackListener(OnBackListener listener) {
        mBackListener = listener;
    }

    public void setOnActivityResultListener( onActivityResultListener listener) {
        mActivityResultListener = listener;
    }
    
    public void setOnCropImageListener( onCropImageListener listener)
    {
    	mCropImageListener = listener ;
    }
        
    /** Called when the picked image has been cropped
     * @param bp The cropped bitmap
     */
    protected void onCropImageGot( Bitmap bp )
    {
    	// With no crop listener registered, the cropped bitmap is discarded.
    	if( mCropImageListener != null )
    	{
    		mCropImageListener.onCropImageGot(bp) ;
    	}    	    	
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Variables    
    private UtilTimeElapse mDlgElapse ; 
    
    /**
     * Returns true only when the timer's reading is greater than 1000000000. It relies on onCreate
     * having created mDlgElapse.
     */
    public boolean canPopupNewDialog()
    {
    	// allow popup new dialog only when last dialog is paused > 1 sec
        return mDlgElapse.check(false, true) > 1000000000L ;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Init variables
        mDlgElapse = new UtilTimeElapse("canPopupNewDialog") ;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Profile picture
        
    protected void cropImage(Uri theUri, int width, int height) 
    {    	
        // If no activity handles the crop action, only a toast is shown, and no PIC_CROP result
        // ever arrives.
        try {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            cropIntent.setDataAndType(theUri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", width);
            // Aspect ratio and output size both come from width and height. For example, 256 by
            // 256 gives a square crop of exactly 256 pixels, and 1080 by 308 gives a wide banner.
            cropIntent.putExtra("aspectY", height);
            //indicate output X and Y
            cropIntent.putExtra("outputX", width);
            cropIntent.putExtra("outputY", height);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, PIC_CROP);
        } catch (ActivityNotFoundException anfe) {
        	String errorMessage = "Whoops - your device doesn't support the crop action!";        	
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// The superclass is called before the built-in handling. Results that are not OK skip
    	// cropping entirely but still reach the listener further down.
    	super.onActivityResult(requestCode, resultCode, data);

    	if (resultCode == RESULT_OK) 
    	{
	    	Uri theUri = null ;
	    	
	        switch (requestCode) 
	        {
	            case PIC_CROP:            	
	            	UtilDBG.d("[MORGAN] PIC_CROP - data " + data) ;
	                // The bitmap is read from the extras under "data" because the crop intent
	                // asked for return-data.
	                if (data != null) 
	                {
	                    //get the returned data
	                	Bitmap thePic = (Bitmap)data.getExtras().getParcelable("data");
	                    //display the returned cropped image
	                    onCropImageGot( thePic ) ;
	                } 
	                break ;               
	            
	            case GALLERY_PICK_PROFILE:
	                if (data != null) 
	                {	                
	                	//the picked image Uri
		                theUri = data.getData();	   
		                // A picked profile image is cropped to a 256 by 256 square.
		                cropImage( theUri, 256, 256 );
	                }
	                break;
	                
	            case GALLERY_PICK_GROUP: 
	            // The group gallery pick and the group camera capture share one path: the Uri in
	            // the result is cropped to 1080 by 308.
	            case CAMERA_CAPTURE_GROUP:	    
	            {
	            	UtilDBG.d("[MORGAN] GALLERY_PICK_GROUP - data " + data) ;
                	if( data != null )
                	{
		                //the picked image Uri
		                theUri = data.getData();	   
		                cropImage( theUri, 1080, 308 );
                	}
                	break ;
	            }
	        }// switch
    	}// if
    	
    	// The listener sees every result, including cancelled ones and PIC_CROP, after the
    	// built-in handling has run.
    	if( mActivityResultListener != null )
    	{
    		mActivityResultListener.onResult( requestCode, resultCode, data ) ;
    	}
     } 
    
    @Override
    public void onBackPressed() {
        // The listener returns true to consume the back press. Without a listener, or when it
        // returns false, the default back behaviour runs.
        if (mBackListener == null || !mBackListener.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
