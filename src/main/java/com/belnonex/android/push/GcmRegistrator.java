/*
 * Obtains a GCM registration id for this install, caches it in shared preferences together with
 * the app version code, and reports it to the server. register checks Play services on the
 * caller's thread. It then starts a new thread that either registers afresh when no usable id is
 * cached or resends the cached one. getRegistrationId treats an id stored under a different
 * version code as absent, which forces re-registration after an update. sendGcmToken builds the
 * JSON payload and posts it from its own Looper thread.
 */
package com.belnonex.android.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import com.belnonex.android.Config;
import com.belnonex.android.MainActivity;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.net.Connect;
import com.eclipsesource.json.JsonObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmRegistrator {

    public static void register(final Activity context) {
        // checkPlayServices may show an error dialog, so it needs the Activity and runs before the
        // thread starts; when it returns false nothing is registered or sent.
        if (checkPlayServices(context)) {
            Thread thread = new Thread(new Runnable() {
                
                public void run() {
                    try {
                        // Exceptions from the background work are logged below and not rethrown to
                        // the caller.
                        if (getRegistrationId(context).isEmpty()) {
                            registerInBackground(context);
                        } else {
                            sendGcmToken(context);
                        }
                    } catch (Exception e) {
                        Logger.traceException("GcmRegistrator", "register() exception =", e);
                    }
                }
            });
            thread.start();
        }
    }
    
    private static boolean checkPlayServices(Activity context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A recoverable problem shows the Play services dialog with request code
            // Config.PS_RESOLUTION_REQUEST, and the method still returns false.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, context, Config.PS_RESOLUTION_REQUEST).show();
            } else {
                Logger.trace("GcmRegistrator", "checkPlayServices() This device is not supported.");
            }
            return false;
        }
        return true;
    }
    
    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(Config.SK_PUSH_REG_ID, "");
        if (registrationId.isEmpty()) {
            Logger.trace("GcmRegistrator", "getRegistrationId() Registration not found.");
            return "";
        }
        // Integer.MIN_VALUE is the default for a missing stored version, which is then compared
        // against the current version code like any other value.
        int registeredVersion = prefs.getInt(Config.SK_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = MainActivity.getAppVersionCode();
        if (registeredVersion != currentVersion) {
            Logger.trace("GcmRegistrator", "getRegistrationId() App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * gcm.register blocks while it talks to the network, which is why register() calls this only
     * from its background thread. The id and the current version code are committed together, so
     * the next getRegistrationId accepts the id.
     */
    private static void registerInBackground(Activity context) {
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String regId = gcm.register("YOUR_GCM_SENDER_ID");
            Logger.trace("GcmRegistrator", "getRegistrationId() regId =", regId);
            SharedPreferences prefs = context.getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE);
            prefs.edit()
                .putString(Config.SK_PUSH_REG_ID, regId)
                .putInt(Config.SK_APP_VERSION, MainActivity.getAppVersionCode())
                .commit();
            sendGcmToken(context);
        } catch (IOException ex) {
            Logger.traceException("GcmRegistrator", "getRegistrationId() exception =", ex);
        }
    }
    
    /**
     * Reads the id back through getRegistrationId, so nothing is sent when it is missing or stored
     * under another version; missing preferences go out as an empty string or city id 0.
     */
    public static void sendGcmToken(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE);
        String gcmToken = getRegistrationId(context);
        if (!gcmToken.isEmpty()) {
            final JsonObject parameter = new JsonObject()
            .add("token", gcmToken)
            .add("debug", Logger.isDebugMode())
            .add("appid", Config.APP_PATH)
            .add("client_id", preferences.getString(Config.SK_UUID,  ""))
            .add("os_name", "android")
            .add("app_version", MainActivity.getAppVersion())
            .add("phone", preferences.getString(Config.SK_PHONE, ""))
            .add("city_id", preferences.getLong(Config.SK_CITY_ID, 0))
            .add("os_version", Build.VERSION.RELEASE);

            Thread thread = new Thread(new Runnable() {
                
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    // Looper.prepare gives this thread a message queue for Connect.sendGcmToken;
                    // Looper.loop then does not return until the looper is quit, so the thread
                    // keeps running after the request is issued.
                    Looper.prepare();
                    Connect.sendGcmToken(null, parameter);
                    Looper.loop();
                }
            });
            thread.start();
        }
    }
}
