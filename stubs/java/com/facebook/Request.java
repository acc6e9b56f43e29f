/*
 * Stand-in for the Facebook SDK 3 sign-in service (see Session): the "me" request answers the
 * session's user later on the main thread, or an error when the session is not open.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session mSession;
	private final GraphUserCallback mCallback;

	private Request(Session session, GraphUserCallback callback) {
		mSession = session;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public static void executeBatchAsync(final Request... requests) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Request request : requests) {
					final String userId = request.mSession.isOpened() ? request.mSession.getUserId() : null;
					if (userId == null) {
						request.mCallback.onCompleted(null, new Response(new FacebookException("session is not open")));
					} else {
						request.mCallback.onCompleted(() -> userId, new Response(null));
					}
				}
			}
		});
	}
}
