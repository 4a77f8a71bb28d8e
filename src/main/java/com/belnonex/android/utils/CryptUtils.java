/*
 * Computes the SHA-1 hash of a string as upper-case hex, returning null after logging if hashing
 * fails.
 */
package com.belnonex.android.utils;

import com.belnonex.android.managers.Logger;

import java.math.BigInteger;
import java.security.MessageDigest;

public class CryptUtils {
    
    public static String SHA1(String inputString) {
        String resultString;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            md.update(inputString.getBytes("ASCII"));
            md.reset();
            byte[] byteData = md.digest(inputString.getBytes());
            // A 20-byte digest gives the format %040X, so leading zero bytes stay as zero digits.
            resultString = String.format("%0" + (byteData.length*2) + "X", new BigInteger(1, byteData)).toUpperCase();
        } catch (Exception e) {
            Logger.traceException("CryptUtils", "SHA1 exception =", e);
            resultString = null;
        }
        return resultString;
    }
}
