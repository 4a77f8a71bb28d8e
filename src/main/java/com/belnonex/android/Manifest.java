package com.belnonex.android;

public final class Manifest {
    /**
     * Holds the custom permission name for receiving GCM messages.
     */
    public static final class permission {
        /**
         * Permission to receive Google Cloud Messaging messages
         */
        public static final String C2D_MESSAGE = "com.belnonex.android.permission.C2D_MESSAGE";
    }
}
