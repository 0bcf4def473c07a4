/*
 * Plain stand-in for the Google Maps SDK's LocationSource (the real SDK talks only to the Google
 * Play services app, absent here): when set on the map, it feeds the map's own location instead
 * of the device's LocationManager.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
