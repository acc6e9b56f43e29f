/*
 * Stand-in for the Facebook SDK 3 sign-in service, which needs Facebook's servers and a support
 * library that no registry serves. There is no signed-in user until a run or a test names one
 * with signIn(). Opening a session ends later on the main thread, as the real login returns
 * later: OPENED with a new token when a user is named, else CLOSED_LOGIN_FAILED.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {

		private StatusCallback mCallback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	private static Session sActiveSession;
	private static String sUserId;

	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;
	private String mUserId;

	public Session(Context context) {
	}

	/** The stand-in's own call: names the user who signs in next, or none with null. */
	public static void signIn(String userId) {
		sUserId = userId;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.open(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		// the stand-in keeps its sessions in memory only
	}

	public void openForRead(OpenRequest request) {
		open(request.mCallback);
	}

	private void open(final StatusCallback callback) {
		mState = SessionState.OPENING;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Exception exception = null;
				if (sUserId != null) {
					mUserId = sUserId;
					mAccessToken = UUID.randomUUID().toString();
					mState = SessionState.OPENED;
				} else {
					exception = new FacebookException("no user signed in");
					mState = SessionState.CLOSED_LOGIN_FAILED;
				}
				if (callback != null)
					callback.call(Session.this, mState, exception);
			}
		});
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public boolean isClosed() {
		return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/** The stand-in's own call: the id of the user the session was opened for. */
	public String getUserId() {
		return mUserId;
	}

	public void closeAndClearTokenInformation() {
		mState = SessionState.CLOSED;
		mAccessToken = null;
		mUserId = null;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// the stand-in starts no login activity, so no result is its own
		return false;
	}
}
