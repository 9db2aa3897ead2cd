/*
 * Drives the app's start through Robolectric. The tests build ActivityStart, type into and click
 * its real views, and follow each started intent by building the next activity from it. Cloud
 * accounts are set up through CloudServer beforehand. Results that arrive asynchronously are
 * awaited with waitFor, while runFor lets timed work such as animations finish. Later-launch tests
 * skip the login by setting the first-finish flag before the start activity is built.
 */
package com.talnovik.panobike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrenor.cloud.WeiboAccessTokenKeeper;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.LocalAccounts;

/**
 * The app's start through its real activities, as its users start it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

	private ActivityStart startFirstLaunch() {
		// setup() takes the activity through create, start, resume and visible, so its views can
		// be found straight away.
		return Robolectric.buildActivity(ActivityStart.class).setup().get();
	}

	private void logIn(ActivityStart start, String email, String password) {
		((EditText) start.findViewById(R.id.edit_email)).setText(email);
		((EditText) start.findViewById(R.id.edit_password)).setText(password);
		// performClick goes through FFirstLaunch's onClick, including its empty-field checks.
		start.findViewById(R.id.btn_login).performClick();
	}

	@Override
	protected ActivityMain startMain(Intent intent) {
		// Each intent is checked to target ActivityMain before the base class builds it, so a
		// wrong intent fails here and not later.
		assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());
		return super.startMain(intent);
	}

	@Test
	public void firstLaunchLogsInShowsTheCloudProfileThenOpensTheIntroductionAndMain() throws Exception {
		String email = uniqueEmail();
		// These first and last names are what the profile page must show later.
		CloudServer.registerWithProfile(email, "secret1", "Ada", "Lovelace");
		final ActivityStart start = startFirstLaunch();
		logIn(start, email, "secret1");

		// The profile page appears only after the cloud answers, so the test waits for the
		// first-name field to exist and to be filled.
		waitFor(() -> start.findViewById(R.id.edit_firstname) != null
				&& "Ada".equals(((EditText) start.findViewById(R.id.edit_firstname)).getText().toString()));
		assertEquals("Lovelace", ((EditText) start.findViewById(R.id.edit_lastname)).getText().toString());

		// Confirming the profile must finish the start screen and open the introduction.
		start.findViewById(R.id.btnOK).performClick();
		Intent intro = shadowOf(start).getNextStartedActivity();
		assertEquals(ActivityFirstLaunchIntroduction.class.getName(), intro.getComponent().getClassName());
		assertTrue(start.isFinishing());

		ActivityFirstLaunchIntroduction introduction = Robolectric.buildActivity(ActivityFirstLaunchIntroduction.class, intro).setup().get();
		// Two back presses leave the introduction, and runFor lets its closing run before the
		// started intent is read.
		introduction.onBackPressed();
		introduction.onBackPressed();
		runFor(1000);
		assertTrue(introduction.isFinishing());
		Intent next = shadowOf(introduction).getNextStartedActivity();
		// Exactly one activity was started, so a second read must find none.
		assertNull(shadowOf(introduction).getNextStartedActivity());
		ActivityMain main = startMain(next);
		// The drawer's user name joins the first and last names from the cloud profile.
		assertEquals("Ada Lovelace", ((TextView) main.findViewById(R.id.txtUsername)).getText().toString());
	}

	@Test
	public void firstLaunchWithWeiboConnectsItsAccountAndShowsTheProfile() throws Exception {
		final ActivityStart start = startFirstLaunch();
		// The Weibo path runs with no further input from the test; the uid stored afterwards must
		// equal the one from LocalAccounts.
		start.findViewById(R.id.btn_login_weibo).performClick();

		final ViewPager pages = (ViewPager) start.findViewById(R.id.first_view_pager);
		// The test waits for the pager to reach index 3 before checking the stored account.
		waitFor(() -> pages.getCurrentItem() == 3);
		assertEquals(LocalAccounts.get("weibo.uid"), WeiboAccessTokenKeeper.getUid(start));
		assertTrue(WeiboAccessTokenKeeper.isMainAccount(start));
		// A GUID other than -1 shows that the primary user got a cloud account.
		assertNotEquals(-1, app().getPrimaryUser().userGuid);
	}

	@Test
	public void wrongPasswordShowsTheLoginFailedDialog() throws Exception {
		String email = uniqueEmail();
		CloudServer.registerWithProfile(email, "secret1", "Ada", "Lovelace");
		ActivityStart start = startFirstLaunch();
		logIn(start, email, "wrong-one");

		// The "Logging in…" progress is an alert dialog too; the answer comes after it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is compared with the resource string, so the test follows the current
		// locale's text.
		assertEquals(start.getString(R.string.warning_login_failed_content), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void laterLaunchPlaysTheStartAnimationThenOpensMainWhoseBackAsksAndCloses() throws Exception {
		// Setting is_first_finish in ActivityStart's preferences makes the start screen take the
		// later-launch path.
		app().getSharedPreferences("com.talnovik.panobike.preferences.ActivityStart", 0).edit()
			.putBoolean("is_first_finish", true).commit();
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		assertNotNull(start.findViewById(R.id.linLayStart));
		// 3000 ms lets the start animation finish and the activity move on to main.
		runFor(3000);
		assertTrue(start.isFinishing());
		ActivityMain main = startMain(shadowOf(start).getNextStartedActivity());

		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.alert_msg_exit_app), shadowOf(dialog).getMessage().toString());
		// The positive button confirms the exit, after which the main screen must finish.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runFor(3000);
		assertTrue(main.isFinishing());
	}

	@Test
	public void eachDrawerRowShowsItsScreen() throws Exception {
		ActivityMain main = startLaterMain();
		ListView rows = (ListView) main.findViewById(R.id.listViewSideMenuItem);
		String[] tags = { ActivityMain.TAG_FRAGMENT_HISTORY, ActivityMain.TAG_FRAGMENT_ACCESSORIES,
				ActivityMain.TAG_FRAGMENT_SETTING, ActivityMain.TAG_FRAGMENT_TUTORIAL, ActivityMain.TAG_FRAGMENT_START_RIDE };
		int[] titles = { R.string.history_title, R.string.fragment_accessories_title, R.string.setting_title, R.string.tutorial_title };
		for (int i = 0; i < tags.length; i++) {
			// Rows are visited from 1 upward and row 0 comes last, so row (i + 1) % 5 opens
			// tags[i]: rows 1–4 are history, accessories, setting and tutorial, and row 0 is start
			// ride.
			int row = (i + 1) % tags.length;
			// The home button opens the drawer before each row is clicked.
			main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
			rows.performItemClick(null, row, row);
			runFor(1000);
			for (String tag : tags) {
				Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
				// Exactly the expected fragment must be visible. The tag is the assertion message,
				// so a failure names the fragment. Every tag must already have a fragment, or
				// isVisible throws.
				assertEquals(tag, tag.equals(tags[i]), fragment.isVisible());
			}
			// The start-ride screen has no entry in titles, so the title check covers only the
			// first four rows.
			if (i < titles.length) {
				TextView title = (TextView) main.getActionBar().getCustomView().findViewById(R.id.txtTitle);
				assertEquals(main.getString(titles[i]), title.getText().toString());
			}
		}
	}

	@Test
	public void theMainScreenComesBackWhenTheSystemRecreatesIt() throws Exception {
		ActivityMain first = startLaterMain();
		// A saved ride gives the share screen something to show before the recreation.
		recordRide();
		first.showShareFacebook(0, new java.util.ArrayList<>());
		runFor(500);
		// Recreation rebuilds the activity and its fragments from saved state, as the system does
		// after a configuration change.
		mMainController.recreate();
		runFor(2000);
		ActivityMain main = mMainController.get();
		// The share the system made again has no ride to share, and closes.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("HISTORY_SHARE_FACEBOOK"));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(ActivityMain.TAG_FRAGMENT_START_RIDE).isVisible());
		// getMap must return a map again from the rebuilt map fragment.
		assertNotNull(((SupportMapFragment) main.getSupportFragmentManager().findFragmentByTag("tag_google_map_fragment")).getMap());
		// Index 1 is the history screen, the same as drawer row 1.
		main.changeFragment(1);
		runFor(1000);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(ActivityMain.TAG_FRAGMENT_HISTORY).isVisible());
	}
}
