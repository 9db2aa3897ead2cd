/*
 * Shows a dialog that shares one ride to Facebook. It checks that an album title was entered,
 * makes sure a Facebook session is open with publish and photo permissions, then creates an album
 * and posts the ride detail screenshot into it, followed by the route screenshot when one exists.
 * Each Graph request is sent from the callback of the one before it, and the progress dialog moves
 * from preparing to "(1/N)" to "(2/N)". Both screenshots are held on ActivityMain, so the route
 * image made through DFShareNewMapRoute is shared state read here. fillInData must run before the
 * dialog is shown, or onActivityCreated dismisses it.
 */
package com.talnovik.panobike.dialogfragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.google.android.gms.maps.model.LatLng;
import com.belrenor.util.UtilCalendar;
import com.belrenor.util.UtilDBG;
import com.talnovik.panobike.ActivityMain;
import com.talnovik.panobike.App;
import com.talnovik.panobike.R;
import com.talnovik.panobike.data.TripData;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class DFShareToFacebook extends DFBase{

	/***********************
	 * Variables
	 ******************************/
	private static final int FACEBOOK_CREATE_ALBUM_ERROR = 1;
	/**
	 * Permission names as Facebook expects them; uploadDataToFacebook asks for publish_actions
	 * first and user_photos second, one per round trip.
	 */
	private static final String FACEBOOK_PERMISSION_PUBLISH = "publish_actions";
	private static final String FACEBOOK_PERMISSION_PUBLISH_STREAM = "publish_stream";
	private static final String FACEBOOK_PERMISSION_USER_PHOTO = "user_photos";
	
	private Button mBtnShareToFacebook;
	private EditText mEdtCommentsForRideData;
	private EditText mEdtAlbumTitle;
	private ImageButton mImgBtnCreateRouteImage;
	private ImageView mImgViewRideDataScreenShot;
	private ImageView mImgViewRideRouteScreenShot;
	private LinearLayout mLinLayFacebookShareBtn;
	/**
	 * Index passed to App.getTripHistory and on to DFShareNewMapRoute.
	 */
	private int miIndexThisRideData = -1;
	/**
	 * Copies of the comment and title fields, taken just before DFShareNewMapRoute opens so a
	 * recreated layout can refill them; a non-null msAlbumTitle also shows that initView has
	 * already run.
	 */
	private String msCommentsForRideData = null;
	private String msAlbumTitle = null;
	/**
	 * Set when a permission request is sent; the status callback resumes the upload on
	 * OPENED_TOKEN_UPDATED only while this is true.
	 */
	private boolean mbPendingPostData;
	/**
	 * Route points kept only to hand to DFShareNewMapRoute.
	 */
	private ArrayList<LatLng> mListLatLngRideRoute;
	private boolean mbTryAgainWhenFailCreateAlbumOnFacebook = true;// if album creation on Facebook fails, sharing is retried once
	/**
	 * Set by the progress dialog's Cancel button. Requests already sent still complete, and each
	 * callback checks this flag before sending the next one. uploadDataToFacebook clears it at the
	 * start of each upload.
	 */
	private boolean mbStopUploadingData;
	/**
	 * Created lazily by showUploadingDataProgressDlg; the hide and update methods assume it
	 * exists.
	 */
	private ProgressDialog mProgressDlg = null;
	private ProgressDialog mCancelingUploadDlg = null;
	
	
	/***********************
	 * Subclasses
	 *****************************************/
	enum DATA_BEING_UPLOADED {
		RIDE_RESULT,
		RIDE_ROUTE,
		PREPARING
	};
	/**
	 * Album-creation failures are posted here instead of being handled inside the request
	 * callback; the Handler runs them on the Looper of the thread that built this fragment.
	 */
	private Handler mHandler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FACEBOOK_CREATE_ALBUM_ERROR:
				// A cancelled share stops here. Retry is allowed only once per share attempt.
				if (mbStopUploadingData) {
					hideCancelingUploadDataDlg();
					mbTryAgainWhenFailCreateAlbumOnFacebook = true;
				}
				else if (mbTryAgainWhenFailCreateAlbumOnFacebook) {
					mbTryAgainWhenFailCreateAlbumOnFacebook = false;
					// Reruns the whole share path, including the session and permission checks.
					// With the flag now false, a second failure reaches the else branch, which
					// shows the error and sets the flag back to true for the next share.
					mBtnShareToFacebook.performClick();// retry sharing once
				}
				else {
					hideUploadingDataProgressDlg();
					mbTryAgainWhenFailCreateAlbumOnFacebook = true;
					promptErrorUploadingData(getString(R.string.facebook_fail_create_album));
				}
				break;
			}
		}
	};
	
	/**
     * Constructor must have no argument for DialogFragment; otherwise will crash
     */
    public DFShareToFacebook () {
    	super();
    }
	
	
	@Override
	DLGID getDialogId() {
		return DLGID.HISTORY_SHARE_FACEBOOK;
	}

	@Override
	void readData() {
		
	}

	@Override
	void saveData() {
		
	}

	@Override
	int getDialogTheme() {
		return R.style.MXWThemeDF;
	}

	@Override
	public void updateView() {
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		UtilDBG.logMethod();
    	// attachToRoot is false because the DialogFragment attaches the returned view itself.
    	View view = inflater.inflate(R.layout.df_share_to_facebook, container, false);
	    return view;
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mActivity and mApp come from DFBase and are used throughout this class, so they must be
        // set before any listener can fire.
        mActivity = getActivity();
        mApp = (App) mActivity.getApplication();
        
        mBtnShareToFacebook = (Button) getView().findViewById(R.id.btnShareToFacebook);
        mBtnShareToFacebook.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/DINBold.TTF"));
        mBtnShareToFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty string is rejected; a title made only of spaces passes this check.
				if (mEdtAlbumTitle.getText().toString().isEmpty()) {
					AlertDialog.Builder altDlg = new AlertDialog.Builder(mActivity);
	    			altDlg.setTitle(getString(R.string.error));
	    			altDlg.setMessage(getString(R.string.facebook_error_album_title_null));
	    			altDlg.setIcon(android.R.drawable.ic_dialog_info);
	    			altDlg.setPositiveButton(R.string.button_ok, null);
	    			altDlg.show();
				}
				else {
					// Firstly check if Facebook active session exists, if so retrieve its login status,
			        // if no Facebook active session found or active session exists but logged off,
			        // we'll try to open Facebook active session
					Session facebookSession = Session.getActiveSession();
			        if (facebookSession == null || facebookSession.isClosed()) {
			        	// allowLoginUI is true, so the login screen may appear; once the session
			        	// opens, mFacebookStatusCallback starts the upload.
			        	Session.openActiveSession(mActivity, true, mFacebookStatusCallback);
			        }
			        else {
			        	// If using the existing session throws, a session not open yet is opened for
			        	// reading with SSO and fallback. The callback then resumes the upload.
			        	try { // if this fails, reopen the session for reading instead
			        		// Added once, however often Share is tapped.
			        		facebookSession.removeCallback(mFacebookStatusCallback);
			        		facebookSession.addCallback(mFacebookStatusCallback);// get notified about session state changes
			        		uploadDataToFacebook(facebookSession);
			        	} 
			    	    catch (Exception e) {
			    	    	UtilDBG.e("DFShareToFacebook > upload: " + e.toString());
			    	    	Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);
			    	    	openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			    	    	openRequest.setCallback(mFacebookStatusCallback);
			    	    	// An open session, with a request still pending, cannot be opened again.
			    	    	if (!facebookSession.isOpened())
			    	    		facebookSession.openForRead(openRequest);
			    	    }
			        }
				}
			}
        });

        mImgViewRideDataScreenShot = (ImageView) getView().findViewById(R.id.imgViewRideDataScreenShot);
        
        mImgViewRideRouteScreenShot = (ImageView) getView().findViewById(R.id.imgViewRideRouteScreenShot);
        
        mImgBtnCreateRouteImage = (ImageButton) getView().findViewById(R.id.imgBtnCreateRouteImage);
        mImgBtnCreateRouteImage.setOnClickListener(imgBtnCreateRouteImageOnClick);
        
        mEdtCommentsForRideData = (EditText) getView().findViewById(R.id.edtCommentsForRideData);
        mEdtAlbumTitle = (EditText) getView().findViewById(R.id.edtAlbumTitle);
        
        // Reset on each creation, so a permission grant still pending from an earlier layout does
        // not resume an upload.
        mbPendingPostData = false;
        
        mLinLayFacebookShareBtn = (LinearLayout) getView().findViewById(R.id.linLayFacebookShareBtn);
        
        // miIndexThisRideData stays -1 until fillInData has been called, and msAlbumTitle stays
        // null until initView has run.
        if (miIndexThisRideData != -1 && msAlbumTitle != null) {// the layout is recreated
        	if (msCommentsForRideData != null) {// restore the comments kept before the layout was recreated
        		mEdtCommentsForRideData.setText(msCommentsForRideData);
        	}
        	
        	mEdtAlbumTitle.setText(msAlbumTitle);
			mImgViewRideDataScreenShot.setImageBitmap(((ActivityMain) mActivity).getDetailScreenShot());
			updateControls();
        }
        
        // initView runs on the first creation only. It clears the route screenshot and comment
        // and builds a fresh album title. A dialog the system restored has no ride to share.
        if (miIndexThisRideData == -1)
        	dismiss();
        else if (msAlbumTitle == null)
        	initView();
        
        // setupButtons comes from DFBase; this dialog hides its OK button and relies on the Share
        // button instead.
        setupButtons(getView());
        hideBtnOK ();
        setTitle(R.string.history_detail_menu_item_share_to_facebook);
    }
	
	/**
	 * Prepares a fresh share: it shows the detail screenshot, clears any route screenshot left on
	 * the activity, and builds the album title from the trip name plus its start time formatted as
	 * month/day/year and 24-hour hour:minute in the default locale.
	 */
	private void initView () {
		mImgViewRideDataScreenShot.setImageBitmap(((ActivityMain) mActivity).getDetailScreenShot());
		((ActivityMain) mActivity).setRouteScreenShot(null);
		
		mEdtCommentsForRideData.setText("");
		
		TripData trip = mApp.getTripHistory(miIndexThisRideData);
		// The start time is read through UtilCalendar, and getTimeInMillis turns it into the Date
		// that gets formatted.
		UtilCalendar cal = new UtilCalendar(trip.beginDate_unix, null);
		Date date = new Date(cal.getTimeInMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
        mEdtAlbumTitle.setText(trip.name + " " + dateFormat.format(date));
		
		updateControls();
		msCommentsForRideData = null;
		// Assigned last, so msAlbumTitle is non-null only once the fields hold initial values.
		msAlbumTitle = mEdtAlbumTitle.getText().toString();
	}
	
	/************************
	 * Public Methods
	 *******************************/
	public void fillInData (int iIndexRideData, ArrayList<LatLng> listLatLngRideRoute) {
		miIndexThisRideData = iIndexRideData;
		mListLatLngRideRoute = listLatLngRideRoute;
	}
	
	/**
	 * Requests at most one missing permission per call and then returns; mbPendingPostData makes
	 * the status callback call this method again once the token updates. For a session that has
	 * neither permission, the first call asks for publish_actions, the second asks for
	 * user_photos, and the third starts the upload. Both requests go through
	 * requestNewPublishPermissions.
	 */
	private void uploadDataToFacebook (Session session) {
		List<String> currentPermissions = session.getPermissions();
		List<String> newPermissions = new ArrayList<String>();
		
		if (currentPermissions.contains(FACEBOOK_PERMISSION_PUBLISH) == false){
			newPermissions.add(FACEBOOK_PERMISSION_PUBLISH);
			mbPendingPostData = true;
			session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mActivity, newPermissions));
		}
		else if (currentPermissions.contains(FACEBOOK_PERMISSION_USER_PHOTO) == false){
			newPermissions.add(FACEBOOK_PERMISSION_USER_PHOTO);
			mbPendingPostData = true;
			session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mActivity, newPermissions));
		}
		else {
			showUploadingDataProgressDlg();
			updateUploadingDataProgressDlg(DATA_BEING_UPLOADED.PREPARING);
			// Cleared before the first request so that a Cancel from an earlier share does not
			// stop this one.
			mbStopUploadingData = false;
			uploadImageToFacebookAndCreateAlbum(session);
		}
	}
	
	/**
	 * Sends up to three POSTs one after another: me/albums with the title, then /{albumId}/photos
	 * with the detail screenshot and comment, then /{albumId}/photos with the route screenshot if
	 * the activity holds one. Each callback checks for an error first, then the cancel flag, and
	 * only then sends the next request. Every way the chain ends sets
	 * mbTryAgainWhenFailCreateAlbumOnFacebook back to true.
	 */
	private void uploadImageToFacebookAndCreateAlbum (Session session) {
		Request.Callback facebookRequestCallback = null;
		Bundle params = new Bundle();
		params.putString("name", mEdtAlbumTitle.getText().toString());
		facebookRequestCallback = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				// Errors go to mHandler, which decides between retrying and reporting.
				if (response.getError() != null) {
					// If album creation failed on Facebook 
					Message msg = Message.obtain(mHandler, FACEBOOK_CREATE_ALBUM_ERROR);
					msg.sendToTarget();
				}
				else {// create album successfully, according to response, start to upload detail screenshot
					String albumId;
					try {
						// The new album's id is read from the response JSON; if it cannot be
						// parsed, the chain ends with an error and nothing is uploaded.
						albumId = response.getGraphObject().getInnerJSONObject().getString("id");
					} 
					catch (JSONException e) {
						hideUploadingDataProgressDlg();
						mbTryAgainWhenFailCreateAlbumOnFacebook = true;
						promptErrorUploadingData(getString(R.string.facebook_fail_get_album_id));
						return;
					}
					
					// Cancel is checked only after the album exists, so a cancelled share still
					// leaves the empty album on Facebook.
					if (mbStopUploadingData) {
						hideCancelingUploadDataDlg();
						mbTryAgainWhenFailCreateAlbumOnFacebook = true;
					}
					else {
						updateUploadingDataProgressDlg(DATA_BEING_UPLOADED.RIDE_RESULT);
						
						String strAlbumId = albumId;
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						((ActivityMain) mActivity).getDetailScreenShot().compress(Bitmap.CompressFormat.PNG, 100, stream);
						byte[] byteArray = stream.toByteArray();
						Bundle params = new Bundle();
						params.putByteArray("picture", byteArray);
						
						// A null comment is sent as an empty message.
						if (mEdtCommentsForRideData.getText() == null) {
							params.putString("message", "");
						}
						else {
							params.putString("message", mEdtCommentsForRideData.getText().toString());
						}
						
						Request.Callback facebookRequestCallback = new Request.Callback() {

							@Override
							public void onCompleted(Response response) {
								if (response.getError() != null) {
									hideUploadingDataProgressDlg();
									mbTryAgainWhenFailCreateAlbumOnFacebook = true;
									promptErrorUploadingData(getString(R.string.facebook_fail_upload_data));
								}
								else {
									if (mbStopUploadingData) {
										hideCancelingUploadDataDlg();
										mbTryAgainWhenFailCreateAlbumOnFacebook = true;
									}
									else {
										// With no route screenshot, the share ends after the
										// single photo.
										if (((ActivityMain) mActivity).getRouteScreenShot() == null) {
											hideUploadingDataProgressDlg();
											mbTryAgainWhenFailCreateAlbumOnFacebook = true;
											Toast.makeText(mActivity, getString(R.string.facebook_succeed_uploading_data), Toast.LENGTH_LONG).show();
										}
										else {
											updateUploadingDataProgressDlg(DATA_BEING_UPLOADED.RIDE_ROUTE);
											
											ByteArrayOutputStream stream = new ByteArrayOutputStream();
											((ActivityMain) mActivity).getRouteScreenShot().compress(Bitmap.CompressFormat.PNG, 100, stream);
											byte[] byteArray = stream.toByteArray();
											Bundle params = new Bundle();
											params.putByteArray("picture", byteArray);
											
											Request.Callback facebookRequestCallback = new Request.Callback() {
												@Override
												public void onCompleted(Response response) {
													if (response.getError() != null) {
														hideUploadingDataProgressDlg();
														mbTryAgainWhenFailCreateAlbumOnFacebook = true;
														promptErrorUploadingData(getString(R.string.facebook_fail_upload_data));
													}
													else {
														if (mbStopUploadingData) {
															hideCancelingUploadDataDlg();
															mbTryAgainWhenFailCreateAlbumOnFacebook = true;
														}
														else {
															hideUploadingDataProgressDlg();
															mbTryAgainWhenFailCreateAlbumOnFacebook = true;
															Toast.makeText(mActivity, getString(R.string.facebook_succeed_uploading_data), Toast.LENGTH_LONG).show();
														}
													}
												}
											};
											
											// Posts to the same album, with only the picture and
											// no message.
											Request facebookRequest = new Request(session, "/" + strAlbumId + "/photos", params, HttpMethod.POST, facebookRequestCallback);
											(new RequestAsyncTask(facebookRequest)).execute(); 
										}
									}
								}
							}
						};
						
						Request facebookRequest = new Request(session, "/" + strAlbumId + "/photos", params, HttpMethod.POST, facebookRequestCallback);
						(new RequestAsyncTask(facebookRequest)).execute();	
					}
				}
			}
		};
		
		// RequestAsyncTask runs the request in the background and delivers the response to
		// facebookRequestCallback.
		Request facebookRequest = new Request(session, "me/albums", params, HttpMethod.POST, facebookRequestCallback);
		(new RequestAsyncTask(facebookRequest)).execute();	
	}
	
	/********************
	 * Listeners & Watchers
	 **************************/
	private Session.StatusCallback mFacebookStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (session != null && session.isOpened() == true) {
				if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {// after grant publish permissions by user
					if (mbPendingPostData) {// posting was waiting for the permission grant
						mbPendingPostData = false;
						uploadDataToFacebook(session);// continue to upload data
					}
				}
				else { 
					uploadDataToFacebook(session);
				}
		    }
		    else if (exception instanceof FacebookAuthorizationException) {// cannot connect to Facebook, or access denied to our app
		    	AlertDialog.Builder altDlg = new AlertDialog.Builder(mActivity);
    			altDlg.setTitle(R.string.information);
    			altDlg.setMessage(R.string.activity_start_alert_msg_connecting_to_internet);
    			altDlg.setIcon(android.R.drawable.ic_dialog_info);
    			altDlg.setPositiveButton(R.string.button_ok, null);
    			altDlg.show();
		    }
		}
	};
	
	/**
	 * Toggles the route image. With none set, it saves the text fields and opens
	 * DFShareNewMapRoute, which gets a reference to this dialog. With one set, it clears the image
	 * on the activity and resets the preview.
	 */
	private View.OnClickListener imgBtnCreateRouteImageOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (((ActivityMain) mActivity).getRouteScreenShot() == null) {
				msCommentsForRideData = mEdtCommentsForRideData.getText().toString();
				msAlbumTitle = mEdtAlbumTitle.getText().toString();
				
				DFShareNewMapRoute dlg = new DFShareNewMapRoute();
				dlg.fillInData(miIndexThisRideData, mListLatLngRideRoute);
				dlg.setDFShareToFacebook(DFShareToFacebook.this);
				dlg.showHelper((ActivityMain) mActivity, false);
			}
			else {
				mImgViewRideRouteScreenShot.setImageResource(R.drawable.question_mark);
				((ActivityMain) mActivity).setRouteScreenShot(null);
				updateControls();
			}
		}
	};
	
	/**
	 * Sets the button icon and the route preview according to whether the activity holds a route
	 * screenshot: the create icon and a question mark when it does not, the delete icon and the
	 * image when it does.
	 */
	public void updateControls() {
		if (((ActivityMain) mActivity).getRouteScreenShot() == null) {
			mImgBtnCreateRouteImage.setImageResource(R.drawable.fragment_history_ride_data_btn_create_route_image);
			mImgViewRideRouteScreenShot.setImageResource(R.drawable.question_mark);
		}
		else {
			mImgBtnCreateRouteImage.setImageResource(R.drawable.fragment_history_ride_data_btn_delete_route_image);
			mImgViewRideRouteScreenShot.setImageBitmap(((ActivityMain) mActivity).getRouteScreenShot());
		}
	}
	
	private void promptErrorUploadingData (String sErrorMsg) {
		AlertDialog.Builder altDlg = new AlertDialog.Builder(mActivity);
		altDlg.setTitle(getString(R.string.error));
		altDlg.setMessage(sErrorMsg);
		altDlg.setIcon(android.R.drawable.ic_dialog_info);
		altDlg.setPositiveButton(R.string.button_ok, null);
		altDlg.show();
	}
	
	/**
	 * A new dialog is built only when none is showing, so a retry through performClick reuses the
	 * one already on screen.
	 */
	private void showUploadingDataProgressDlg () {
		if (mProgressDlg == null || mProgressDlg.isShowing() == false) {
			mProgressDlg = new ProgressDialog(mActivity);
			mProgressDlg.setTitle(getString(R.string.facebook_uploading_data));
			mProgressDlg.setMessage("");
			mProgressDlg.setIcon(android.R.drawable.ic_dialog_info);
			mProgressDlg.setCancelable(false);
			mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			// Cancel does not abort the request in flight. It sets the stop flag and shows the
			// canceling dialog, which the next callback to complete dismisses.
			mProgressDlg.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mbStopUploadingData = true;
					showCancelingUploadDataDlg();
				}
			});
			
			mProgressDlg.show();
		}
	}
	
	/**
	 * Only reached after showUploadingDataProgressDlg has created mProgressDlg. A Cancel pressed
	 * before the upload failed leaves its canceling dialog, which goes too.
	 */
	private void hideUploadingDataProgressDlg () {
		// Dismisses the progress dialog, and the canceling dialog too when a Cancel was pressed.
		mProgressDlg.dismiss();
		if (mbStopUploadingData)
			hideCancelingUploadDataDlg();
	}
	
	/**
	 * N counts the screenshots present on the activity. With both present the messages read
	 * "(1/2)" then "(2/2)"; with no route screenshot only "(1/1)" appears.
	 */
	private void updateUploadingDataProgressDlg (DATA_BEING_UPLOADED dataBeingUploaded) {
		int iDataFileCount = 0;
		if (((ActivityMain) mActivity).getDetailScreenShot() != null) {
			iDataFileCount += 1;
		}
		if (((ActivityMain) mActivity).getRouteScreenShot() != null) {
			iDataFileCount += 1;
		}
		
		switch (dataBeingUploaded) {
		case PREPARING:
			mProgressDlg.setMessage(getString(R.string.facebook_preparing));
			break;
		case RIDE_RESULT:
			mProgressDlg.setMessage(getString(R.string.facebook_uploading_ride_result) + " (1/" + String.valueOf(iDataFileCount) + ")");
			break;
		case RIDE_ROUTE:
			mProgressDlg.setMessage(getString(R.string.facebook_uploading_ride_route) + " (2/" + String.valueOf(iDataFileCount) + ")");
			break;
		}
	}
	
	private void showCancelingUploadDataDlg () {
		// A new dialog is built on each call, and mCancelingUploadDlg holds the latest one for
		// hideCancelingUploadDataDlg to dismiss.
		mCancelingUploadDlg = new ProgressDialog(mActivity);
		mCancelingUploadDlg.setTitle(getString(R.string.information));
		mCancelingUploadDlg.setMessage(getString(R.string.facebook_canceling_upload_data));
		mCancelingUploadDlg.setIcon(android.R.drawable.ic_dialog_info);
		mCancelingUploadDlg.setCancelable(false);
		mCancelingUploadDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mCancelingUploadDlg.show();
	}
	
	private void hideCancelingUploadDataDlg () {
		mCancelingUploadDlg.dismiss();
	}
	
}
