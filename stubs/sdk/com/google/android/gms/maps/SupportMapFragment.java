// Stand-in for the Google Maps SupportMapFragment that the app calls (the app subclasses it). Its
// view is a ScrollView holding a vertical LinearLayout in which the fragment's one GoogleMap
// shows its markers as labels. getMap() makes that map on first use, so it also works before the
// view exists; markers added then appear once the view is made.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    public SupportMapFragment() {
    }

    public GoogleMap getMap() {
        if (mMap == null)
            mMap = new GoogleMap();
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater != null ? inflater.getContext() : getActivity();
        ScrollView scrollView = new ScrollView(context);
        LinearLayout markerViews = new LinearLayout(context);
        markerViews.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(markerViews, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        getMap().attachViews(markerViews);
        return scrollView;
    }

    @Override
    public void onDestroyView() {
        if (mMap != null)
            mMap.detachViews();
        super.onDestroyView();
    }
}
