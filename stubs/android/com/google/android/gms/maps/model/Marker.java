/*
 * Plain stand-in for the Google Maps SDK's Marker (the real SDK talks only to the Google Play
 * services app, absent here). The map that placed it (GoogleMap in stubs/) shows it as a small
 * view and does the removing and the info window through Owner.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map side of a marker: implemented by the stand-in GoogleMap. */
    public interface Owner {
        void remove(Marker marker);

        void setInfoWindowShown(Marker marker, boolean shown);

        Marker getInfoWindowMarker();
    }

    private final Owner owner;
    /**
     * Position, title and snippet are fixed once the marker is placed, whereas the SDK's Marker
     * can change them afterwards through setters.
     */
    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void remove() {
        owner.remove(this);
    }

    public void showInfoWindow() {
        owner.setInfoWindowShown(this, true);
    }

    public void hideInfoWindow() {
        owner.setInfoWindowShown(this, false);
    }

    public boolean isInfoWindowShown() {
        return owner.getInfoWindowMarker() == this;
    }
}
