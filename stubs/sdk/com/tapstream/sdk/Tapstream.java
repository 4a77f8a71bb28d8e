// Stand-in for the Tapstream SDK that the app calls: create() sets up the process-wide instance
// once and logs it; no install or open events are sent anywhere.
package com.tapstream.sdk;

import android.app.Application;
import android.util.Log;

public class Tapstream {

    private static final String TAG = "Tapstream";
    private static Tapstream sInstance;

    private final String mAccountName;

    private Tapstream(String accountName) {
        mAccountName = accountName;
    }

    public static synchronized void create(Application app, String accountName, String developerSecret, Config config) {
        if (sInstance != null) {
            Log.w(TAG, "Tapstream already created for " + sInstance.mAccountName);
            return;
        }
        sInstance = new Tapstream(accountName);
        Log.i(TAG, "Created for account " + accountName);
    }
}
