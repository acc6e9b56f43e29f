/*
 * Stand-in for the Facebook SDK 3 sign-in service (see Session): the signed-in user.
 */
package com.facebook.model;

public interface GraphUser {

	String getId();
}
