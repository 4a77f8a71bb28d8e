// Stand-in for the Google Maps UiSettings that the app calls: the switches are only remembered,
// since there is no map renderer with buttons or gestures here.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mMyLocationButtonEnabled = true;
    private boolean mScrollGesturesEnabled = true;
    private boolean mZoomGesturesEnabled = true;
    private boolean mZoomControlsEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    @Override
    public String toString() {
        return "UiSettings{myLocationButton=" + mMyLocationButtonEnabled + ", scrollGestures=" + mScrollGesturesEnabled
                + ", zoomGestures=" + mZoomGesturesEnabled + ", zoomControls=" + mZoomControlsEnabled + "}";
    }
}
