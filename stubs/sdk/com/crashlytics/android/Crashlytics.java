// Stand-in for the Crashlytics kit (Fabric) that the app calls: no crash reports are sent; the
// user identifier is remembered and both it and log() messages go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";
    private static volatile String sUserIdentifier;

    public Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
        Log.i(TAG, "User identifier: " + identifier);
    }

    public static void log(String msg) {
        Log.d(TAG, "[" + sUserIdentifier + "] " + msg);
    }

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
