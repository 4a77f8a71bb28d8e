/*
 * Keeps one process-wide OrmHelper taken from ORMLite's OpenHelperManager: getHelper returns null
 * until setHelper has run, and releaseHelper hands it back and clears the reference.
 */
package com.belnonex.android.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class OrmHelperFactory {

    private static OrmHelper mDatabaseHelper = null;

    public static OrmHelper getHelper() {
        return mDatabaseHelper;
    }

    public static void setHelper(Context ctx) {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(ctx, OrmHelper.class);
        }
    }

    public static void releaseHelper() {
        OpenHelperManager.releaseHelper();
        mDatabaseHelper = null;
    }
}
