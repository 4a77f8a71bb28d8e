// Stand-in for the Google Maps MarkerOptions that the app calls: a chainable holder of position,
// icon and title for GoogleMap.addMarker(), which reads the position
// (required) and the title (the marker's label) back.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private String mTitle;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
