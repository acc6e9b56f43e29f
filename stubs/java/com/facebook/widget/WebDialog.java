/*
 * Stand-in for the Facebook SDK 3 sign-in service (see com.facebook.Session): the feed dialog
 * completes later on the main thread with a new post id for an open session, else with an error.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static int sPosts;

	private final Session mSession;
	private final OnCompleteListener mListener;

	private WebDialog(Session session, OnCompleteListener listener) {
		mSession = session;
		mListener = listener;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mSession != null && mSession.isOpened()) {
					Bundle values = new Bundle();
					values.putString("post_id", mSession.getUserId() + "_" + (++sPosts));
					mListener.onComplete(values, null);
				} else {
					mListener.onComplete(null, new FacebookException("session is not open"));
				}
			}
		});
	}

	public static class FeedDialogBuilder {

		private final Session mSession;
		private OnCompleteListener mListener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			mSession = session;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mSession, mListener);
		}
	}
}
