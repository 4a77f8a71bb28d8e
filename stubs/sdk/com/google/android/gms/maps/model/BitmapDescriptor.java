// Stand-in for the Google Maps BitmapDescriptor that the app calls: it only remembers the drawable
// resource a marker icon comes from (nothing is drawn).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
