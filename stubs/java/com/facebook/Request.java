// Stand-in for the Facebook SDK 3.x Request, a Graph API client with no network: "me" answers with
// the local account, and a POST answers with an id it makes. What was posted is kept and can be
// read back with getPostedRequests().
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubs.LocalAccounts;

public class Request {

	public interface Callback { void onCompleted(Response response); }

	public interface GraphUserCallback { void onCompleted(GraphUser user, Response response); }

	private static final List<Request> sPosted = new ArrayList<>();
	private static long sLastId = 1000;

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mMethod;
	private final Callback mCallback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters;
		mMethod = method;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphObject me = response.getGraphObject();
				callback.onCompleted(me == null ? null : new GraphUser(me.getInnerJSONObject()), response);
			}
		});
	}

	public static List<Request> getPostedRequests() { return new ArrayList<>(sPosted); }

	public String getGraphPath() { return mGraphPath; }

	public Bundle getParameters() { return mParameters; }

	/**
	 * Runs later on the main thread and returns nothing, whereas Facebook SDK 3.x runs the request
	 * on a background task and returns that RequestAsyncTask.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response = execute();
				if (mCallback != null) mCallback.onCompleted(response);
			}
		});
	}

	private Response execute() {
		if (mSession == null || !mSession.isOpened()) {
			return new Response(null, new FacebookRequestError("session is not open"));
		}
		JSONObject json = new JSONObject();
		try {
			if (mMethod == HttpMethod.POST) {
				sPosted.add(this);
				json.put("id", String.valueOf(++sLastId));
			} else if ("me".equals(mGraphPath)) {
				json.put("id", LocalAccounts.get("facebook.id"));
				json.put("first_name", LocalAccounts.get("facebook.first_name"));
				json.put("last_name", LocalAccounts.get("facebook.last_name"));
				json.put("gender", LocalAccounts.get("facebook.gender"));
				json.put("email", LocalAccounts.get("facebook.email"));
			} else {
				// A GET on any path but "me" fails here; the real SDK sends any Graph path.
				return new Response(null, new FacebookRequestError("unknown path " + mGraphPath));
			}
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(e.toString()));
		}
		return new Response(new GraphObject(json), null);
	}
}
