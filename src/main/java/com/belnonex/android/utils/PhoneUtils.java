package com.belnonex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belnonex.android.managers.Logger;

public class PhoneUtils {

    /**
     * Starts the call at once (ACTION_CALL, not the dialer). A context that is not an Activity
     * needs FLAG_ACTIVITY_NEW_TASK. Failures, such as a missing permission, are only logged.
     */
    public static void call(Context context, String phone) {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.traceException("PhoneUtils", "call() exception =", e);
        }
    }
}
