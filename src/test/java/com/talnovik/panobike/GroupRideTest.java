/*
 * Exercises the ride group list and the group ride over a local XMPP server, where plain Smack
 * clients act as the other riders. signIn picks the app's XMPP user by radio button and stops at
 * the make-or-wait alert; the button chosen there decides whether the app invites a group or waits
 * to be invited. Positions travel as latitude,longitude message bodies in a multi-user chat room,
 * and the app shows each rider as a map marker titled with the rider's name, which memberMarker
 * looks up while waitFor polls.
 */
package com.talnovik.panobike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ride groups: the group list, and the group ride over the ride-group XMPP server (stubs/xmpp),
 * where a plain Smack client plays the other rider.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupRideTest extends AppTestBase {

	/**
	 * XMPP domain of every rider's connection and of the addresses the app shows, such as
	 * rider02@chat-server.example.
	 */
	private static final String DOMAIN = "chat-server.example";

	private static XMPPConnection rider(String name) throws Exception {
		// Connects a plain Smack client to the local server on port 5222 under DOMAIN and logs in
		// as the given name.
		XMPPConnection conn = new XMPPConnection(new ConnectionConfiguration("localhost", 5222, DOMAIN));
		conn.connect();
		conn.login(name, "<XMPP_PASSWORD>");
		return conn;
	}

	// Signs the app in with the ride group button's user name, up to the make-or-wait question.
	private ActivityMain signIn(int radioButton) throws Exception {
		ActivityMain main = startLaterMain();
		main.findViewById(R.id.imgBtnRideGroup).performClick();
		// The ride group button opens a dialog whose radio buttons pick the app's user; OK signs
		// in, and the make-or-wait alert follows.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(radioButton)).setChecked(true);
		dialog.findViewById(R.id.btnOK).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return main;
	}

	private ListView groupList(ActivityMain main) {
		return (ListView) main.getSupportFragmentManager().findFragmentByTag(ActivityMain.TAG_FRAGMENT_GROUP_RIDE)
				.getView().findViewById(R.id.listViewRideData);
	}

	private Marker memberMarker(ActivityMain main, String name) {
		// Searches the map's markers by title and returns null until the rider's marker exists, so
		// waitFor can poll it.
		GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentByTag("tag_google_map_fragment")).getMap();
		for (Marker marker : map.getMarkers()) {
			if (name.equals(marker.getTitle())) return marker;
		}
		return null;
	}

	@Test
	public void aChosenGroupShowsItsMembersAndBackGoesToTheList() throws Exception {
		ActivityMain main = startLaterMain();
		main.mHandler.sendEmptyMessage(39);
		runFor(500);
		ListView list = groupList(main);
		// Row 1 is the second group, shown with its name and seven members in txtDebug.
		list.performItemClick(list.getChildAt(1), 1, 1);
		runFor(500);
		assertEquals("My Friends\nrider03\nrider04\nrider05\nrider06\nrider07\nrider08\nrider09",
				((TextView) main.findViewById(R.id.txtDebug)).getText().toString());
		assertTrue(app().mListRideGroup.get(1).mbIsSelected);

		// Back drops the member view and shows the group list again.
		main.onBackPressed();
		runFor(1000);
		assertNull(main.findViewById(R.id.txtDebug));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(ActivityMain.TAG_FRAGMENT_GROUP_RIDE).isVisible());
		list.performItemClick(list.getChildAt(0), 0, 0);
		runFor(500);
		main.onBackPressed();
		runFor(1000);
		// After choosing row 0 and going back, neither row stays selected.
		assertFalse(list.getChildAt(0).isSelected() || list.getChildAt(1).isSelected());

		// The drawer's Ride row, from a group's members, shows the ride screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		runFor(500);
		// The home item opens the drawer, whose row 0 is Ride.
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		runFor(500);
		ListView drawer = (ListView) main.findViewById(R.id.listViewSideMenuItem);
		drawer.performItemClick(drawer.getChildAt(0), 0, 0);
		runFor(1000);
		assertNull(main.findViewById(R.id.txtDebug));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(ActivityMain.TAG_FRAGMENT_START_RIDE).isVisible());
	}

	@Test
	public void aGroupRideInvitesTheGroupAndShowsItsRidersOnTheMap() throws Exception {
		// rider01 joins and sends its position; rider02 declines as the app does.
		final List<String> heard = new CopyOnWriteArrayList<>();
		XMPPConnection rider01 = rider("rider01");
		// When invited, rider01 joins the room, records each message body it hears and sends its
		// position as latitude,longitude; any failure is recorded as text.
		MultiUserChat.addInvitationListener(rider01, (conn, room, inviter, reason, password, message) -> {
			try {
				MultiUserChat muc = new MultiUserChat(conn, room);
				muc.addMessageListener(packet -> heard.add(((Message) packet).getBody()));
				muc.join("rider01");
				muc.sendMessage("25.05,121.55");
			} catch (Exception e) {
				heard.add(e.toString());
			}
		});
		XMPPConnection rider02 = rider("rider02");
		// rider02 answers the inviter with a plain chat message carrying the same decline text the
		// app sends.
		MultiUserChat.addInvitationListener(rider02, (conn, room, inviter, reason, password, message) -> {
			Message decline = new Message(inviter, Message.Type.chat);
			decline.setBody("Decline your invitation.");
			conn.sendPacket(decline);
		});
		// Location permission and an enabled GPS provider, so the app can send its own position.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		ActivityMain main = signIn(R.id.radBtnXmppUserTopeakUser00);
		// The positive button starts a group ride; choosing row 0's group then sends the
		// invitations.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ActivityMain.TAG_FRAGMENT_GROUP_RIDE).isVisible());
		ListView list = groupList(main);
		list.performItemClick(list.getChildAt(0), 0, 0);

		waitFor(() -> memberMarker(main, "rider01") != null);
		assertEquals(25.05, memberMarker(main, "rider01").getPosition().latitude, 1e-9);
		// The decline appears as a toast beginning with rider02's full address.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("rider02@" + DOMAIN));

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(25.04);
		location.setLongitude(121.56);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The simulated fix must reach rider01 in the room as "25.04,121.56".
		shadowOf(manager).simulateLocation(location);
		waitFor(() -> heard.contains("25.04,121.56"));
		rider01.disconnect();
		rider02.disconnect();
	}

	@Test
	public void anInvitedRiderIsAskedJoinsAndSeesTheInviterOnTheMap() throws Exception {
		// The negative answer leaves this user waiting for an invitation.
		ActivityMain main = signIn(R.id.radBtnXmppUserTopeakUser01);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		runFor(500);
		XMPPConnection leader = rider("groupuser05");
		// System.nanoTime gives each run a new room name.
		MultiUserChat room = new MultiUserChat(leader, "ride" + System.nanoTime() + "@conference.localhost");
		room.create("groupuser05");
		// Submitting an empty form accepts the default room configuration, which in XMPP
		// multi-user chat unlocks a newly created room so others can join.
		room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		room.invite("groupuser01@" + DOMAIN, "Join my group ride.");

		// The invitation alert begins with the inviter's full address; its positive button joins
		// the room.
		waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("groupuser05@" + DOMAIN));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Joined"));
		// The leader's position message must place its marker at longitude 121.57.
		room.sendMessage("25.06,121.57");
		waitFor(() -> memberMarker(main, "groupuser05") != null);
		assertEquals(121.57, memberMarker(main, "groupuser05").getPosition().longitude, 1e-9);
		leader.disconnect();
	}
}
