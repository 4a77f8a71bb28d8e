/*
 * Base for the app's screens: every lifecycle callback writes a trace line tagged with the runtime
 * class's simple name, then calls the superclass. On resume it tells the hosting MainActivity
 * which screen type is current. Subclasses set mType before resume and call needOpenFragment to
 * have the activity switch screens.
 */
package com.belnonex.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belnonex.android.MainActivity;
import com.belnonex.android.managers.Logger;

public class BaseFragment extends Fragment {

    protected String className;
    /**
     * Screen type sent to the activity on each resume; it stays 0 unless a subclass assigns it.
     */
    protected int mType;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        className = getClass().getSimpleName();

        Logger.trace(className + ".onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {

        Logger.trace(className + ".onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {

        Logger.trace(className + ".onResume()");
        super.onResume();
        getParentActivity().setCurrentFragmentType(mType);
    }

    @Override
    public void onPause() {

        Logger.trace(className + ".onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {

        Logger.trace(className + ".onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {

        Logger.trace(className + ".onDestroy()");
        super.onDestroy();
    }

    public void refresh() {
    }

    protected void needOpenFragment(int fragmentType, Bundle fragmentBundle) {
        getParentActivity().openFragment(fragmentType, fragmentBundle);
    }

    protected MainActivity getParentActivity() {
        // The cast requires the fragment to be hosted by MainActivity.
        return (MainActivity) getActivity();
    }
}
