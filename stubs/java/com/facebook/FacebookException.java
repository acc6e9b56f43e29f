/*
 * Stand-in for the Facebook SDK 3 sign-in service (see Session): the error of a failed call.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
