// Stand-in for the Google Maps CameraPosition that the app calls: the point the camera looks at.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;

    /** Made by GoogleMap.getCameraPosition(). */
    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
