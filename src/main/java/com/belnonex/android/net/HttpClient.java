package com.belnonex.android.net;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The client Connect creates for every attempt. Parameters (timeouts) are set by the caller
 * through setParams; execute is inherited unchanged. The context is accepted but not needed.
 */
public class HttpClient extends DefaultHttpClient {

    public HttpClient(Context context) {
        super();
    }
}
