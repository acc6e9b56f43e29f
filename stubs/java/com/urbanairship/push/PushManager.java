/*
 * Stand-in for Urban Airship's push service (PushManager), which no registry serves: the app only
 * reads the push id. The process gets one random id, as a registration would give it.
 */
package com.urbanairship.push;

import java.util.UUID;

public class PushManager {

	private static final PushManager sShared = new PushManager();

	private final String mApid = UUID.randomUUID().toString();

	public static PushManager shared() {
		return sShared;
	}

	public String getAPID() {
		return mApid;
	}
}
