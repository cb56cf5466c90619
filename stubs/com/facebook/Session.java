// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the active session. Sign-in
// is refused (CLOSED_LOGIN_FAILED) unless a test's own call to signIn has put an account in.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	static GraphUser account;
	static List<GraphUser> friends;
	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	/**
	 * The account that the next sign-in gets, with its friends; null refuses sign-in again.
	 */
	public static void signIn(GraphUser user, List<GraphUser> userFriends) {
		account = user;
		friends = userFriends;
	}

	private Session(Activity activity) {
		String id = null;
		try {
			ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null)
				id = info.metaData.getString("com.facebook.sdk.ApplicationId");
		} catch (PackageManager.NameNotFoundException e) {
		}
		applicationId = id;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Makes a new active session and signs in; the callback hears OPENING now and the outcome
	 * on the main thread.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		final Session session = new Session(activity);
		activeSession = session;
		session.addCallback(callback);
		session.setState(SessionState.OPENING);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (account != null) {
					session.accessToken = UUID.randomUUID().toString();
					session.setState(SessionState.OPENED);
				} else {
					session.setState(SessionState.CLOSED_LOGIN_FAILED);
				}
			}
		});
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null)
			bundle.putString("com.facebook.Session.state", session.state.name());
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			callback.call(this, newState, null);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * Sign-in here needs no activity of its own, so no result is this session's.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		setState(SessionState.CLOSED);
	}
}
