/*
 * Stand-in for the Facebook SDK 3 sign-in service (see Session): the answer of a Graph request.
 */
package com.facebook;

public class Response {

	private final FacebookException mError;

	Response(FacebookException error) {
		mError = error;
	}

	public FacebookException getError() {
		return mError;
	}
}
