/*
 * Sends a friends request when FacebookHelper hands it an opened session. The callback gets the
 * friend list, the request's error or a failed sign-in, and the status callback is then removed so
 * the task stops running.
 */
package com.fensaria.muse.internal;

import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;

import java.util.List;

/**
 * Asks for the friends of the signed-in user once the session is opened.
 */
class FriendsRequestTask implements FacebookHelper.Task {
	private final Muse.IGetFacebookFriendsCallback callback;

	FriendsRequestTask(Muse.IGetFacebookFriendsCallback callback) {
		this.callback = callback;
	}

	public void run(Session session, FacebookHelper.StatusCallback statusCallback) {
		// Only an opened session sends the request, and the answer arrives later on the request's
		// callback.
		if (session.isOpened()) {
			Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() {
				public void onCompleted(List<GraphUser> users, Response response) {
					FacebookRequestError error = response.getError();

					if (error != null)
						Log.e("FB", error.getErrorMessage());

					// The error is still logged when there is no callback to tell.
					if (callback == null)
						return;

					if (error != null)
						callback.onComplete(CancelableResult.error, new Error(error.getErrorMessage()), null);
					else callback.onComplete(CancelableResult.success, null, users);
				}
			});
		} else if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
			if (callback != null)
				callback.onComplete(CancelableResult.error, new Error("Facebook Login Failed"), null);
		} else {
			// Any other state, such as opening, keeps the status callback registered so the next
			// state change runs this task again.
			return;
		}

		// statusCallback is null when the session was already open at the start, so there is
		// nothing to remove.
		if (statusCallback != null)
			session.removeCallback(statusCallback);
	}
}
