/*
 * Location callback that stores only the latest fix and ignores provider status events.
 */
package tw.gov.prisalin.videocall.modules;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the newest fix from whichever provider reported last; null until the first fix.
 */
public class LocateListener implements LocationListener {

	/**
	 * volatile, so a thread polling getLocation sees a fix written on the callback thread without
	 * any locking.
	 */
	private volatile Location location = null;

	public Location getLocation() {
		return location;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	// Abstract before API 30, so they stay for older devices.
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
