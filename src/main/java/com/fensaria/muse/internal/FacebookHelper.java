package com.fensaria.muse.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.fensaria.muse.Muse;

/**
 * Runs Facebook requests on the active session, signing in first when it is not open, and
 * forwards the host's lifecycle to that session.
 */
public class FacebookHelper {
	private static final String TAG = "FacebookHelper";

	/**
	 * Work that needs an open session; it is run on each change of the session's state until it
	 * removes its status callback.
	 */
	interface Task {
		void run(Session session, StatusCallback statusCallback);
	}

	static class StatusCallback implements Session.StatusCallback {
		private final Task task;

		StatusCallback(Task task) {
			this.task = task;
		}

		public void call(Session session, SessionState state, Exception exception) {
			Log.v(TAG, "[StatusCallback] state = " + state);

			task.run(session, this);

			if (state != SessionState.OPENING && waiting == this)
				waiting = null;
		}
	}

	/**
	 * The task waiting for a sign-in; it is not told of changes while the host is paused.
	 */
	private static StatusCallback waiting;

	public static void getMe(Activity activity, Muse.IGetFacebookMeCallback callback) {
		run(activity, new MeRequestTask(callback));
	}

	public static void getFriends(Activity activity, Muse.IGetFacebookFriendsCallback callback) {
		run(activity, new FriendsRequestTask(callback));
	}

	private static void run(Activity activity, Task task) {
		Session session = Session.getActiveSession();

		if (session != null && session.isOpened()) {
			task.run(session, null);
		} else {
			waiting = new StatusCallback(task);
			Session.openActiveSession(activity, true, waiting);
		}
	}

	public static String getAccessToken() {
		Session session = Session.getActiveSession();

		return session != null ? session.getAccessToken() : null;
	}

	public static String getApplicationId() {
		Session session = Session.getActiveSession();

		return session != null ? session.getApplicationId() : null;
	}

	public static void logout() {
		Session session = Session.getActiveSession();

		if (session != null)
			session.closeAndClearTokenInformation();
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();

		if (session != null)
			session.onActivityResult(activity, requestCode, resultCode, data);
	}

	public static void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}

	public static void onPause() {
		Session session = Session.getActiveSession();

		if (session != null && waiting != null)
			session.removeCallback(waiting);
	}

	/**
	 * A sign-in that ended while the host was paused is reported now.
	 */
	public static void onResume() {
		Session session = Session.getActiveSession();

		if (session == null || waiting == null)
			return;

		if (session.getState() == SessionState.OPENING)
			session.addCallback(waiting);
		else waiting.call(session, session.getState(), null);
	}

	public static void onDestroy() {
		onPause();

		waiting = null;
	}
}
