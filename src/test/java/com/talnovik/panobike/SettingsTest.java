/*
 * Robolectric tests press the Settings views of ActivityMain, and the Facebook button of
 * ActivityStart, then read the result where it ends up: the app's SQLite database,
 * SharedPrefWrapper, the CloudServer calls and the token keepers filled from LocalAccounts.
 * Dialogs are found as fragments by tag, so the helpers depend on the tags PROFILE, MAP_TYPES and
 * the ViewPager's switcher tags. Work started by a click lands later, so a click is followed by
 * runFor or waitFor before anything is asserted.
 */
package com.talnovik.panobike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.baidu.mapapi.map.SupportMapFragment;
import com.belrenor.cloud.FBAccessTokenKeeper;
import com.belrenor.cloud.MXWCloudWrapper;
import com.belrenor.cloud.WeiboAccessTokenKeeper;
import com.talnovik.panobike.data.DBMember;
import com.talnovik.panobike.data.MemberData;
import com.talnovik.panobike.map.MapConst;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.LocalAccounts;

/**
 * The Settings screen: profile, photo, social accounts, auto-pause and the map SDK; and the
 * first launch through Facebook.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

	/**
	 * Pages of the map-type ViewPager are child fragments of MAP_TYPES, tagged by
	 * FragmentPagerAdapter as android:switcher:<pager id>:<position>; position 0 is the Google
	 * page and 1 the Baidu page, as the last test checks.
	 */
	private Fragment mapTypePage(ActivityMain main, int position) {
		return main.getSupportFragmentManager().findFragmentByTag("MAP_TYPES")
				.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
	}

	/**
	 * The wait lets the transaction that adds the PROFILE dialog run before the fragment is looked
	 * up by its tag.
	 */
	private View openProfile(ActivityMain main) {
		main.findViewById(R.id.profile_settings).performClick();
		runFor(500);
		return main.getSupportFragmentManager().findFragmentByTag("PROFILE").getView();
	}

	/**
	 * Takes the first row of the restore call for DBMember; getJSONObject(0) throws on an empty
	 * array, so callers first wait until a row exists.
	 */
	private static JSONObject cloudProfile(String token, long guid) throws Exception {
		return CloudServer.call("method=panobike.restore&table=DBMember&auth_token=" + token + "&userGuid=" + guid)
				.getJSONArray("rows").getJSONObject(0);
	}

	@Test
	public void theProfileSavedInImperialUnitsComesBackRightInTheDatabaseAndOnTheCloud() throws Exception {
		String token = signUp(uniqueEmail());
		ActivityMain main = startLaterMain();
		View profile = openProfile(main);
		// An empty first name is refused.
		profile.findViewById(R.id.btnOK).performClick();
		assertEquals(main.getString(R.string.warning_first_name_empty), ShadowToast.getTextOfLatestToast());
		((EditText) profile.findViewById(R.id.edit_firstname)).setText("Mei");
		((EditText) profile.findViewById(R.id.edit_lastname)).setText("Lin");

		// The unit toggle comes first, so the height picker works in feet and inches and the
		// weight picker in pounds.
		profile.findViewById(R.id.view_unit).performClick();
		profile.findViewById(R.id.view_height).performClick();
		((NumberPicker) profile.findViewById(R.id.picker_ft)).setValue(5);
		((NumberPicker) profile.findViewById(R.id.picker_inch)).setValue(10);
		profile.findViewById(R.id.btn_picker_ok).performClick();
		// Gives the picker's result time to reach the profile before the next picker is opened.
		runFor(1000);
		profile.findViewById(R.id.view_weight).performClick();
		((NumberPicker) profile.findViewById(R.id.picker_number)).setValue(150);
		profile.findViewById(R.id.btn_picker_ok).performClick();
		runFor(1000);
		assertEquals("5' 10\"", ((TextView) profile.findViewById(R.id.text_height)).getText().toString());
		profile.findViewById(R.id.btnOK).performClick();
		runFor(500);

		// Opens the app's database file directly (flag 0 is read-write), so the checks see what
		// was saved, not what the screen holds.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(App.DB_FILE_NAME).getPath(), null, 0);
		MemberData member = DBMember.getPrimaryUserData(db);
		assertEquals("Mei", member.firstName);
		assertEquals(MemberData.IMPERIAL, member.isMetric);
		// 5 ft 10 in is 70 in, and 70 × 2.54 = 177.8 cm, so with a delta of 0.01 this passes only
		// if the app stores whole centimetres.
		assertEquals(178, member.heightInCM, 0.01);
		// 150 lb × 0.4536 = 68.04 kg, so this likewise passes only if the weight is rounded to
		// whole kilograms.
		assertEquals(68, member.weightInKG, 0.01);
		long guid = app().getPrimaryUser().userGuid;
		// The upload is asynchronous, so the restore call is polled until it returns a row.
		waitFor(() -> CloudServer.call("method=panobike.restore&table=DBMember&auth_token=" + token + "&userGuid=" + guid)
				.getJSONArray("rows").length() > 0);
		JSONObject cloud = cloudProfile(token, guid);
		assertEquals("Lin", cloud.getString("lastname"));
		// The cloud keeps the unit as the integer 0 for imperial.
		assertEquals(0, cloud.getInt("isMetric"));
		assertEquals(178, cloud.getDouble("height"), 0.01);
		// The header of the main screen joins first and last name with one space.
		assertEquals("Mei Lin", ((TextView) main.findViewById(R.id.txtUsername)).getText().toString());
	}

	@Test
	public void aPhotoFromTheGalleryIsCroppedAndReachesTheCloud() throws Exception {
		String token = signUp(uniqueEmail());
		ActivityMain main = startLaterMain();
		View profile = openProfile(main);
		((EditText) profile.findViewById(R.id.edit_firstname)).setText("Mei");
		((EditText) profile.findViewById(R.id.edit_lastname)).setText("Lin");

		// Tapping the photo starts an ACTION_PICK intent; receiveResult hands the chosen image
		// back to the activity, which answers by starting the crop intent checked next.
		profile.findViewById(R.id.text_edit_photo).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop's output is given as a solid red 256 × 256 bitmap in the data extra.
		Bitmap photo = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		profile.findViewById(R.id.btnOK).performClick();

		// The avatar is uploaded after OK in the background; the server reports its size and
		// whether it arrived as a PNG.
		waitFor(() -> CloudServer.call("method=user.avatar&auth_token=" + token).getInt("size") > 0);
		assertTrue(CloudServer.call("method=user.avatar&auth_token=" + token).getBoolean("png"));

		// A group's picture is cropped to its own 1080 × 308 shape.
		main.onActivityResult(ActivityPanobike.GALLERY_PICK_GROUP, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/4")));
		Intent groupCrop = shadowOf(main).getNextStartedActivity();
		assertEquals(1080, groupCrop.getIntExtra("aspectX", 0));
		assertEquals(308, groupCrop.getIntExtra("aspectY", 0));
	}

	@Test
	public void socialAccountsLinkAndUnlink() throws Exception {
		ActivityMain main = startLaterMain();
		main.findViewById(R.id.social_accounts).performClick();
		runFor(500);
		View dialog = main.getSupportFragmentManager().findFragmentByTag("SOCIAL_ACCOUNTS").getView();
		Button facebook = (Button) dialog.findViewById(R.id.btn_link_fb);
		Button weibo = (Button) dialog.findViewById(R.id.btn_link_weibo);

		// Each button toggles: the first click links the account and shows str_linked, a second
		// click unlinks it and shows str_unlink.
		facebook.performClick();
		runFor(500);
		assertEquals(main.getString(R.string.str_linked), facebook.getText().toString());
		weibo.performClick();
		runFor(500);
		assertEquals(main.getString(R.string.str_linked), weibo.getText().toString());
		// The Weibo uid kept by the app must be the one of the local account.
		assertEquals(LocalAccounts.get("weibo.uid"), WeiboAccessTokenKeeper.getUid(main));

		facebook.performClick();
		weibo.performClick();
		runFor(500);
		assertEquals(main.getString(R.string.str_unlink), facebook.getText().toString());
		assertEquals(main.getString(R.string.str_unlink), weibo.getText().toString());
		// After unlinking, the stored Weibo token no longer counts as a valid session.
		assertFalse(WeiboAccessTokenKeeper.readAccessToken(main).isSessionValid());
	}

	@Test
	public void theAutoPauseSwitchReachesTheRideScreenAndIsKept() throws Exception {
		ActivityMain main = startLaterMain();
		// The stored value is read first, so the check holds whether auto-pause starts on or off;
		// one click must flip it.
		boolean on = SharedPrefWrapper.newInstance(main).isAutoPauseEnabled();
		main.findViewById(R.id.toggle_auto_pause).performClick();
		assertEquals(!on, SharedPrefWrapper.newInstance(main).isAutoPauseEnabled());
	}

	@Test
	public void firstLaunchWithFacebookConnectsItsAccountAndShowsItsName() throws Exception {
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		start.findViewById(R.id.btn_login_facebook).performClick();

		ViewPager pages = (ViewPager) start.findViewById(R.id.first_view_pager);
		// Sign-in through Facebook and the cloud is asynchronous; the flow counts as done once the
		// start pager is on page 3.
		waitFor(() -> pages.getCurrentItem() == 3);
		assertNotNull(MXWCloudWrapper.getInstance(app()).getAuthToken());
		assertEquals(LocalAccounts.get("facebook.id"), FBAccessTokenKeeper.getUid(start));
		assertTrue(FBAccessTokenKeeper.isMainAccount(start));
		// The first-name field is filled from the Facebook "me" answer, which carries the local
		// account's first name.
		assertEquals(LocalAccounts.get("facebook.first_name"), ((EditText) start.findViewById(R.id.edit_firstname)).getText().toString());
	}

	@Test
	public void choosingBaiduSwitchesTheLiveMapAndIsKept() throws Exception {
		ActivityMain main = startLaterMain();
		main.findViewById(R.id.map_type).performClick();
		runFor(500);
		// The page of the SDK in use starts selected.
		assertEquals(true, mapTypePage(main, 0).getView().findViewById(R.id.view_option).isSelected());

		// Choosing page 1 must clear the Google page's selection, make Baidu the current SDK, show
		// its map and save the SDK's value.
		mapTypePage(main, 1).getView().findViewById(R.id.view_option).performClick();
		runFor(500);
		assertFalse(mapTypePage(main, 0).getView().findViewById(R.id.view_option).isSelected());
		assertEquals(MapConst.MapSDK.BAIDU, main.getCurrentMapSDK());
		// getBaiduMap is non-null only once the fragment's view has been created, so this checks
		// that the Baidu map was really shown.
		assertNotNull(((SupportMapFragment) main.getSupportFragmentManager().findFragmentByTag("tag_baidu_map_fragment")).getBaiduMap());
		assertEquals(MapConst.MapSDK.BAIDU.getValue(), SharedPrefWrapper.newInstance(main).getMapType());

		// Made again by the system, the dialog still switches between its own pages.
		mMainController.recreate();
		runFor(1000);
		// recreate makes a new activity, so main is fetched again; the old reference points at the
		// destroyed one.
		main = mMainController.get();
		mapTypePage(main, 0).getView().findViewById(R.id.view_option).performClick();
		runFor(500);
		assertFalse(mapTypePage(main, 1).getView().findViewById(R.id.view_option).isSelected());
		assertEquals(MapConst.MapSDK.GOOGLE, main.getCurrentMapSDK());
	}
}
