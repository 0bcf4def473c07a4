/*
 * Plain stand-in for the Google Maps SDK's CameraUpdate (the real SDK talks only to the Google
 * Play services app, absent here): a new centre and/or a new zoom; null / NaN keep the current one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
