/*
 * Asks each enabled provider, GPS and network, for updates and arms a daemon timer for the time
 * limit. finish() is the single gate that all three endings share: it is synchronized and flips
 * mFinished. Whichever of the first location, the timer or the no-provider check comes first
 * therefore stops the timer and the updates and reaches the listener, and later ones are dropped.
 * The timeout failure runs on the Timer's own thread, not the thread that delivers locations.
 */
package cz.galrania.pilsnerklub.geolocation;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Looks for one fix from every enabled provider as soon as it is made. The first fix, or the
 * time limit without one, ends the search; with no provider enabled it fails at once.
 */
public class Geolocation implements LocationListener {

	/**
	 * Milliseconds, as Timer.schedule takes them: 30000 is 30 seconds.
	 */
	private static final long TIMEOUT = 30000;

	private LocationManager mLocationManager;
	private OnGeolocationListener mListener;
	private Timer mTimer = new Timer(true);
	private boolean mFinished;

	public Geolocation(LocationManager locationManager, OnGeolocationListener listener) {
		mLocationManager = locationManager;
		mListener = listener;

		boolean requested = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				// Zero minimum time and zero distance ask for a location as soon as the provider
				// has one.
				locationManager.requestLocationUpdates(provider, 0, 0, this);
				requested = true;
			}
		}

		if (!requested) {
			fail();
			return;
		}

		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				fail();
			}
		}, TIMEOUT);
	}

	private synchronized boolean finish() {
		if (mFinished)
			return false;
		mFinished = true;
		mTimer.cancel();
		mLocationManager.removeUpdates(this);
		return true;
	}

	private void fail() {
		if (finish())
			mListener.onGeolocationFail(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (finish())
			mListener.onGeolocationRespond(this, location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
