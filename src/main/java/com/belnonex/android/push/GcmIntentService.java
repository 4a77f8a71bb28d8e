/*
 * Handles push messages from Google Cloud Messaging, which arrive as intents on the IntentService
 * worker thread. onHandleIntent logs send-error and deleted-message events. For an ordinary
 * message it does one of two things: it builds a notification whose tap opens MainActivity with a
 * bundle describing what to show, or, when the payload has no push_type, it rebroadcasts the text
 * under Config.IA_PUSH_MESSAGE. createNotification wraps that bundle in a PendingIntent and posts
 * it. Each handled intent is passed to GcmBroadcastReceiver.completeWakefulIntent once handling
 * returns normally.
 */
package com.belnonex.android.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.belnonex.android.Config;
import com.belnonex.android.MainActivity;
import com.belnonex.android.R;
import com.belnonex.android.managers.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    
    /**
     * Payload keys read from the message extras; every value, numeric ones included, is read as a
     * string and parsed where needed.
     */
    private static String KEY_MSG = "message";
    private static String KEY_TYPE = "push_type";
    private static String KEY_BID = "business_id";
    private static String KEY_BTYPE = "business_type_id";
    private static String KEY_NID = "news_id";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        // getMessageType classifies the intent; a type matching none of the three branches below
        // is ignored.
        String messageType = gcm.getMessageType(intent);

        // An intent with empty extras skips all handling but still reaches the completion call at
        // the end.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Logger.trace("GcmIntentService", "Send error: ", extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Logger.trace("GcmIntentService", "Deleted messages on server: ", extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Waits about five seconds before handling, logging each one-second step with the
                // elapsed-realtime clock; an interrupt only cuts a step short and does not end the
                // loop.
                for (int i = 0; i < 5; i++) {
                    Logger.trace("GcmIntentService", "onHandleIntent() Working... " + (i+1) + "/5 @ " + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {}
                }
                Logger.trace("GcmIntentService", "onHandleIntent() Received: " + extras.toString());

                // msg is null when the payload has no message key, and it is passed on as is.
                String msg = extras.getString(KEY_MSG);
                if (extras.keySet().contains(KEY_TYPE)) {
                    Bundle bundle = new Bundle();
                    // push_type arrives as a string, and a missing or non-numeric value here
                    // throws NumberFormatException: the push is dropped. A type other than 1, 2 or
                    // 3 produces nothing. Type 3 opens MainActivity with an empty bundle.
                    try {
                        switch (Integer.valueOf(extras.getString(KEY_TYPE))) {
                            case 1:
                                bundle.putInt(Config.BUNDLE_ACTION, Config.ACTION_OPEN_BUSINESS);
                                // business_id and business_type_id also go through valueOf, so a
                                // missing or malformed value lands in the same catch and no
                                // notification is shown.
                                bundle.putLong(Config.BUNDLE_BUSINESS_ID, Long.valueOf(extras.getString(KEY_BID)));
                                bundle.putInt(Config.BUNDLE_BUSINESS_TYPE, Integer.valueOf(extras.getString(KEY_BTYPE)));
                                createNotification(msg, bundle);
                                break;
                            case 2:
                                bundle.putInt(Config.BUNDLE_ACTION, Config.ACTION_OPEN_NEWS);
                                bundle.putLong(Config.BUNDLE_BUSINESS_ID, Long.valueOf(extras.getString(KEY_BID)));
                                bundle.putInt(Config.BUNDLE_BUSINESS_TYPE, Integer.valueOf(extras.getString(KEY_BTYPE)));
                                // Type 2 adds the news tab id from resources and news_id to the
                                // business fields that type 1 sends.
                                bundle.putString(Config.BUNDLE_TAB, getString(R.string.bns_tab_id_news));
                                bundle.putLong(Config.BUNDLE_NEWS_ID, Long.valueOf(extras.getString(KEY_NID)));
                                createNotification(msg, bundle);
                                break;
                            case 3:
                                createNotification(msg, bundle);
                                break;
                        }
                    } catch (NumberFormatException e) {
                        Logger.traceException("GcmIntentService", "onHandleIntent() exception =", e);
                    }
                } else {
                    // Without push_type the message is not shown as a notification; it is
                    // broadcast to whatever receivers listen for this action.
                    Intent msgIntent = new Intent(Config.IA_PUSH_MESSAGE);
                    msgIntent.putExtra(Config.BUNDLE_MESSAGE, msg);
                    sendBroadcast(msgIntent);
                }
            }
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Posts one notification whose tap starts MainActivity in a new task, with the given bundle
     * nested under Config.BUNDLE.
     */
    private void createNotification(String msg, Bundle extras) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(Config.BUNDLE, extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, whose extras are replaced by the latest bundle.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
            .setContentText(msg)
            .setSmallIcon(R.drawable.ic_push)
            .setContentIntent(pendingIntent)
            .setDefaults(Notification.DEFAULT_SOUND)
            .setAutoCancel(true)
            .build();
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes a new push replace a notification that is still showing rather than
        // add another.
        notificationManager.notify(1, notification);
    }
}
