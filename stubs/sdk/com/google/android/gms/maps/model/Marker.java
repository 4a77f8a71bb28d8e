// Stand-in for the Google Maps Marker that the app calls: only its id ("m0", "m1", ...), which
// GoogleMap.addMarker() assigns.
package com.google.android.gms.maps.model;

public final class Marker {

    private final String mId;

    /** Made by GoogleMap.addMarker(); the app never constructs markers itself. */
    public Marker(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public String toString() {
        return "Marker " + mId;
    }
}
