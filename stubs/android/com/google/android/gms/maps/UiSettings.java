/*
 * Plain stand-in for the Google Maps SDK's UiSettings (the real SDK talks only to the Google Play
 * services app, absent here). The stand-in map is flat and north-up and shows no compass; of
 * these settings it uses scroll gestures (dragging the map moves the camera).
 */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    /**
     * These three setters ignore their argument here, while the SDK's UiSettings really turns the
     * compass and the rotate and tilt gestures on and off.
     */
    public void setCompassEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    /** The stand-in map has no pinch or double-tap zoom; the zoom changes only through the camera. */
    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
