// Stand-in for the Fabric SDK entry point that the app calls: with() sets up the process-wide
// Fabric once and keeps the kits it was given (later calls reuse it and only log).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static final String TAG = "Fabric";
    private static Fabric sInstance;

    private final List<Kit> mKits;

    private Fabric(List<Kit> kits) {
        mKits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(Collections.unmodifiableList(Arrays.asList(kits.clone())));
            Log.i(TAG, "Initialized with kits " + sInstance.mKits);
        } else {
            Log.d(TAG, "Already initialized; kits " + sInstance.mKits);
        }
        return sInstance;
    }
}
