/*
 * Callbacks that end a Geolocation lookup, with either the Location found or a failure without
 * one.
 */
package cz.galrania.pilsnerklub.geolocation;

import android.location.Location;

public interface OnGeolocationListener {

	void onGeolocationRespond(Geolocation geolocation, Location location);

	void onGeolocationFail(Geolocation geolocation);
}
