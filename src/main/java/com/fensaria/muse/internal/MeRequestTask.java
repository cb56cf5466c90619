/*
 * Fetches the signed-in user's Facebook profile and reports the outcome through a Muse callback.
 * When the session is open, run starts an asynchronous "me" request whose completion passes on
 * either the error message or the user. When login has failed, it reports an error at once. In
 * both of those cases the status callback passed in is removed from the session. In any other
 * session state nothing is done and that callback stays registered.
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

class MeRequestTask implements FacebookHelper.Task {
	private final Muse.IGetFacebookMeCallback callback;

	MeRequestTask(Muse.IGetFacebookMeCallback callback) {
		this.callback = callback;
	}

	public void run(Session session, final FacebookHelper.StatusCallback statusCallback) {
		// Only the opened and the login-failed states are handled, so a session that is still
		// opening leaves the status callback attached, and run can act on a later state.
		if (session.isOpened()) {
			Request
					.executeMeRequestAsync(
							session,
							new Request.GraphUserCallback() {
								public void onCompleted(GraphUser user, Response response) {
									FacebookRequestError error = response.getError();

									// On error the user argument is passed as null. With a null
									// Muse callback the failure is only logged.
									if (error != null) {
										Log.e("FB", error.getErrorMessage());

										if (callback != null)
											callback.onComplete(
												CancelableResult.error,
												new Error(error.getErrorMessage()),
												null
										);
									} else {
										if (callback != null) {
											callback.onComplete(
												CancelableResult.success,
												null,
												user
											);
										}
									}
								}
					});

			// Removal happens right after the request is started, not in onCompleted, so the
			// result still arrives through the request's own callback.
			if (statusCallback != null)
				session.removeCallback(statusCallback);
		} else if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
			if (callback != null) {
				callback.onComplete(
					CancelableResult.error,
					new Error("Facebook Login Failed"),
					null
				);
			}

			if (statusCallback != null)
				session.removeCallback(statusCallback);
		}
	}
}
