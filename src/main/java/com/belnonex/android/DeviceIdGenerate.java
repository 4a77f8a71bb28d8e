/*
 * Picks a device identifier: the hardware serial when it looks genuine, otherwise the system
 * ANDROID_ID when it passes similar checks, otherwise null. Both candidates go through
 * isBadSerial, which rejects strings that contain known placeholder sequences.
 */
package com.belnonex.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.belnonex.android.managers.Logger;

public class DeviceIdGenerate {

    /**
     * Each pattern is checked as a substring of the lowercased value, so both "X123456Y" and
     * "DEAD00BEEF" are rejected.
     */
    private static final String[] BAD_SERIAL_PATTERNS = {
            "123456",
            "adcdef",
            "dead00beef"
    };
    private static final String EMULATOR_ANDROID_ID = "9774d56d682e549c";

    public static String readDeviceId(Context context) {
        String id = null;
        String buildSerial = null;
        try {
            buildSerial = Build.SERIAL;
        } catch (NoSuchFieldError e) {
            Logger.trace("DeviceIdGenerate", "Build.SERIAL is empty");
        }

        // Если Build.SERIAL нет, то берем android_id (в случае эмулятора - в нем фигня
        // поэтому не берем), все это проверяем на фигню вроде 123456.
        if (!TextUtils.isEmpty(buildSerial) && !Build.UNKNOWN.equals(buildSerial) && !isBadSerial(buildSerial)) {
            id = buildSerial;
        } else {
            String addId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The length test accepts only values as long as the emulator constant, 16 characters;
            // any other length leaves id null.
            if (!TextUtils.isEmpty(addId) && !EMULATOR_ANDROID_ID.equals(addId) && !isBadSerial(addId) && addId.length() == EMULATOR_ANDROID_ID.length()) {
                id = addId;
            }
        }
        // The result is null when neither source passes, so callers must handle a missing id.
        return id;
    }

    private static boolean isBadDeviceId(String serial) {
        boolean result = true;
        if (TextUtils.isEmpty(serial)) {
            result = true;
        } else {
            String testString = serial.replace('0', ' ').replace('-', ' ').trim();
            result = TextUtils.isEmpty( testString  );
        }
        return result;
    }


    /**
     * Null or empty input counts as bad; any other input is bad only when a listed pattern occurs
     * in it.
     */
    private static boolean isBadSerial(String serial){
        boolean result = true;
        if (TextUtils.isEmpty(serial)) {
            result = true;
        } else {
             String testString = serial.toLowerCase();
             result = false;
             for(String pattern : BAD_SERIAL_PATTERNS){
                 if(testString.contains(pattern)){
                     result = true;
                     break;
                 }
             }

        }
        return result;
    }
}
