package com.belnonex.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Converts bitmaps to and from the raw bytes kept in the logo cache.
 */
public class BitmapUtils {

    /**
     * Compresses the bitmap as PNG, so the stored copy is lossless.
     */
    public static byte[] ConvertToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Returns null when the bytes are null or cannot be decoded.
     */
    public static Bitmap ConvertFromByteArray(byte[] bytes) {
        if (bytes == null)
            return null;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
