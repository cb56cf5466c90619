// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the me and friends requests,
// answered on the main thread from the account signed in to the Session stand-in.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.List;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (session.isOpened())
					callback.onCompleted(Session.account, new Response(null));
				else callback.onCompleted(null, new Response(new FacebookRequestError("session is not open")));
			}
		});
	}

	public static void executeMyFriendsRequestAsync(final Session session, final GraphUserListCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (session.isOpened())
					callback.onCompleted(Session.friends, new Response(null));
				else callback.onCompleted(null, new Response(new FacebookRequestError("session is not open")));
			}
		});
	}
}
