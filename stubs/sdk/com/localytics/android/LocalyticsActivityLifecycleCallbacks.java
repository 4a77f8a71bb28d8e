// Stand-in for Localytics' activity lifecycle callbacks that the app registers on its
// Application: no sessions are uploaded; each lifecycle step is only logged.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Ignores the Context and only logs each step with Log.d, whereas Localytics' real callbacks open,
 * close and upload sessions.
 */
public class LocalyticsActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "Localytics";

    public LocalyticsActivityLifecycleCallbacks(Context context) {
    }

    private static void log(String step, Activity activity) {
        Log.d(TAG, step + " " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        log("created", activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        log("started", activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        log("resumed (session open)", activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        log("paused (session close)", activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        log("stopped", activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        log("destroyed", activity);
    }
}
