// Stand-in for the Google Maps GoogleMap that the app calls. There is no map renderer: the map
// keeps its markers in a list (getMarkers) and, while its SupportMapFragment has a view, shows
// each marker there as a TextView labelled with the marker's title. Clicking that label counts as
// a tap on the marker's info window and calls the OnInfoWindowClickListener. The camera is just
// a remembered target and zoom. Use it on the main thread only.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Marker -> its label text, in the order the markers were added. */
    private final Map<Marker, String> mMarkers = new LinkedHashMap<Marker, String>();
    private final UiSettings mUiSettings = new UiSettings();
    private int mNextMarkerId;
    private LatLng mCameraTarget = new LatLng(0.0, 0.0);
    private float mCameraZoom = 2.0f;
    private boolean mMyLocationEnabled;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    /** The fragment view's marker list, or null while the fragment has no view. */
    private ViewGroup mMarkerViews;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null)
            throw new IllegalArgumentException("no position");
        Marker marker = new Marker("m" + mNextMarkerId++);
        String title = options.getTitle() != null ? options.getTitle() : "";
        mMarkers.put(marker, title);
        if (mMarkerViews != null)
            addMarkerView(marker, title);
        return marker;
    }

    /** Removes every marker and its view. */
    public void clear() {
        mMarkers.clear();
        if (mMarkerViews != null)
            mMarkerViews.removeAllViews();
    }

    /** The markers now on the map, oldest first (a snapshot). */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers.keySet());
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraTarget = update.target;
        if (!Float.isNaN(update.zoom))
            mCameraZoom = update.zoom;
    }

    /** There is nothing to animate, so the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(mCameraTarget);
    }

    /** Called by SupportMapFragment when its view is made: shows the current markers in it. */
    void attachViews(ViewGroup markerViews) {
        mMarkerViews = markerViews;
        markerViews.removeAllViews();
        for (Map.Entry<Marker, String> entry : mMarkers.entrySet())
            addMarkerView(entry.getKey(), entry.getValue());
    }

    /** Called by SupportMapFragment when its view goes away. */
    void detachViews() {
        mMarkerViews = null;
    }

    private void addMarkerView(final Marker marker, String title) {
        TextView label = new TextView(mMarkerViews.getContext());
        label.setText(title);
        label.setTag(marker);
        int padding = (int) (12 * label.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        label.setClickable(true);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoWindowClickListener != null)
                    mInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        mMarkerViews.addView(label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public String toString() {
        return "GoogleMap{markers=" + mMarkers.size() + ", camera=" + mCameraTarget + " zoom " + mCameraZoom
                + ", myLocation=" + mMyLocationEnabled + "}";
    }
}
