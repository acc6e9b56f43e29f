/*
 * Stand-in for the Facebook SDK 3 sign-in service (see Session): the states a session passes.
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
