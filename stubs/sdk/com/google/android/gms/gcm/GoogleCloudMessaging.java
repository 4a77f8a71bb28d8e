// Stand-in for Google Cloud Messaging (Play services) that the app calls: register() hands out a
// registration id made once for this install (a random UUID kept in SharedPreferences), and
// getMessageType() reads the "message_type" extra of a received intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String TAG = "GCM";
    private static final String PREFS = "com.google.android.gms.gcm.stand_in";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext();
            sInstance = new GoogleCloudMessaging(app != null ? app : context);
        }
        return sInstance;
    }

    /** Returns the same id for the same sender ids until the app's data is cleared. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0)
            throw new IllegalArgumentException("No sender ids");

        StringBuilder senders = new StringBuilder();
        for (String id : senderIds) {
            if (senders.length() > 0)
                senders.append(',');
            senders.append(id);
        }
        String key = "registration_id:" + senders;

        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String regId = prefs.getString(key, null);
            if (regId == null) {
                regId = "APA91-" + UUID.randomUUID().toString().replace("-", "");
                if (!prefs.edit().putString(key, regId).commit())
                    throw new IOException("SERVICE_NOT_AVAILABLE");
            }
            Log.i(TAG, "register(" + senders + ") -> " + regId);
            return regId;
        }
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
