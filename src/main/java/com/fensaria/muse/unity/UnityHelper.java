/*
 * Static bridge between Unity and Muse. Each entry point wraps the caller's (type, cbId) pair in a
 * callback object and hands it to Muse. When Muse fires that callback, it builds a JSON object
 * holding "id" plus any result fields and passes it with the type to the native
 * dispatchMuseCallback. Session-key updates go the other way: Muse calls SessionKeyUpdator.update,
 * which hands Muse's callback to the native updateSessionKey. initialize and attachMenubar read
 * UnityPlayer.currentActivity, so a Unity activity must be current when they are called.
 */
package com.fensaria.muse.unity;

import android.util.Log;

import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;
import com.fensaria.muse.SimpleResult;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityHelper {
	private static final String TAG = "UnityHelper";

	public static void initialize() {
		Muse.initialize(UnityPlayer.currentActivity);
	}

	public static void attachMenubar() {
		Muse.attachMenubar(UnityPlayer.currentActivity);
	}

	/**
	 * type and cbId are stored unchanged and sent back in the dispatched JSON as the dispatch type
	 * and "id", so the Unity side can match the result to this call.
	 */
	public static void doLogin(int type, int cbId) {
		Log.v(TAG, "[doLoginUnity] id = " + cbId);

		Muse.doLogin(new DoLoginCallback(type, cbId));
	}

	public static void doLogout(int type, int cbId) {
		Log.v(TAG, "[doLogout] id = " + cbId);

		Muse.doLogout(new DoLogoutCallback(type, cbId));
	}

	public static void getPushNotificationId(int type, int cbId) {
		Log.v(TAG, "[getPushNotificationId] id = " + cbId);

		Muse.getPushNotificationId(new GetPushNotificationIdCallback(type, cbId));
	}

	public static void setOnGetAwardListener(int type, int cbId) {
		Log.v(TAG, "[setOnGetAwardListener] id = " + cbId);

		Muse.setOnGetAwardListener(new OnGetAwardListener(type, cbId));
	}

	public static void setOnNetworkErrorListener(int type, int cbId) {
		Log.v(TAG, "[setOnNetworkErrorListener] id = " + cbId);

		Muse.setOnNetworkErrorListener(new OnNetworkErrorListener(type, cbId));
	}

	public static void setOnLogoutListener(int type, int cbId) {
		Log.v(TAG, "[setOnLogoutListener] id = " + cbId);

		Muse.setOnLogoutListener(new OnLogoutListener(type, cbId));
	}

	public static void setOnCallbackListener(int type, int cbId) {
		Log.v(TAG, "[setOnCallbackListener] id = " + cbId);

		Muse.setOnCallbackListener(new OnCallbackListener(type, cbId));
	}

	public static void setSessionKeyUpdator () {
		Muse.setSessionKeyUpdator(new SessionKeyUpdator());
	}

	/**
	 * Native methods need a registered implementation in a loaded native library; calling one
	 * without it throws UnsatisfiedLinkError.
	 */
	private native static void updateSessionKey (Muse.IUpdateSessionKeyCallback callback);

	/**
	 * params is JSON text, and type is passed exactly as it was given to the matching setter or
	 * request method.
	 */
	private native static void dispatchMuseCallback (int type, String params);

	public static class OnGetAwardListener extends UnityCallback implements Muse.IOnGetAwardListener {
		public OnGetAwardListener(int type, int id) {
			super(type, id);
		}

		public void onGetAward () {
			JSONObject params = new JSONObject();

			try {
				// Listener events carry no payload beyond the id.
				params.put("id", this.id);

				UnityHelper.dispatchMuseCallback(this.type, params.toString());
			} catch (JSONException e) {
				// When put fails, nothing is dispatched, so the Unity side never hears of this
				// event.
				e.printStackTrace();
			}
		}
	}

	public static class OnNetworkErrorListener extends UnityCallback implements Muse.IOnNetworkErrorListener {
		public OnNetworkErrorListener(int type, int id) {
			super(type, id);
		}

		public void onError () {
			JSONObject params = new JSONObject();

			try {
				params.put("id", this.id);

				UnityHelper.dispatchMuseCallback(this.type, params.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static class OnLogoutListener extends UnityCallback implements Muse.IOnLogoutListener {
		public OnLogoutListener(int type, int id) {
			super(type, id);
		}

		public void onLogout () {
			JSONObject params = new JSONObject();

			try {
				params.put("id", this.id);

				UnityHelper.dispatchMuseCallback(this.type, params.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static class OnCallbackListener extends UnityCallback implements Muse.IOnCallbackListener {
		public OnCallbackListener(int type, int id) {
			super(type, id);
		}

		public void onCallback (String name, String param) {
			JSONObject params = new JSONObject();

			try {
				params.put("id", this.id);
				// org.json's put with a null value removes the key, so a null name or param is
				// left out of the JSON rather than sent as null.
				params.put("name", name);
				params.put("param", param);

				Log.v(TAG, "[onCallback] name = " + name + ", param = " + param);

				UnityHelper.dispatchMuseCallback(this.type, params.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Forwards Muse's request for a new session key to native code, which must later answer
	 * through the given callback.
	 */
	public static class SessionKeyUpdator implements Muse.ISessionKeyUpdator {
		public void update (Muse.IUpdateSessionKeyCallback callback) {
			UnityHelper.updateSessionKey(callback);
		}
	}

	public static class DoLoginCallback extends UnityCallback implements Muse.IDoLoginCallback {
		DoLoginCallback(int type, int id) {
			super(type, id);
		}

		public void onComplete(CancelableResult result, Error error) {
			JSONObject params = new JSONObject();

			try {
				params.put("id", this.id);
				// status is the enum ordinal, so the receiving side depends on the declaration
				// order of CancelableResult; reordering its constants changes the numbers sent.
				params.put("status", result.ordinal());
				// A null error is sent as an empty string, so "error" is always present.
				params.put("error", error != null ? error.getLocalizedMessage() : "");

				UnityHelper.dispatchMuseCallback(this.type, params.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static class DoLogoutCallback extends UnityCallback implements Muse.IDoLogoutCallback {
		DoLogoutCallback(int type, int id) {
			super(type, id);
		}

		public void onComplete(SimpleResult result, Error error) {
			JSONObject params = new JSONObject();

			try {
				params.put("id", this.id);
				params.put("status", result.ordinal());
				params.put("error", error != null ? error.getLocalizedMessage() : "");

				UnityHelper.dispatchMuseCallback(this.type, params.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static class GetPushNotificationIdCallback extends UnityCallback implements Muse.IGetPushNotificationIdCallback {
		public GetPushNotificationIdCallback(int type, int id) {
			super(type, id);
		}

		public void onComplete(SimpleResult result, Error error, String registrationId) {
			JSONObject params = new JSONObject();

			try {
				params.put("id", this.id);
				params.put("status", result.ordinal());
				params.put("error", error != null ? error.getLocalizedMessage() : "");
				// A missing registration id is sent as "" as well, so the receiver gets the same
				// keys whatever the outcome.
				params.put("regId", registrationId != null ? registrationId : "");

				UnityHelper.dispatchMuseCallback(this.type, params.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shared state of the bridge callbacks: type selects how the Unity side routes the dispatch,
	 * and id identifies the originating request.
	 */
	protected static class UnityCallback {
		protected int id;
		protected int type;

		public UnityCallback (int type, int id) {
			this.type = type;
			this.id = id;
		}
	}
}
