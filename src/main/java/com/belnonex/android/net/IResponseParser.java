package com.belnonex.android.net;

/**
 * Interface for the server response parsing.
 */
public interface IResponseParser {
    /**
     * Gets the corrected body string for API calls, or a possibly null Bitmap from loadImage.
     */
    public void parse(Object response, String url);
    /**
     * Gets a negative Connect code or an HTTP status.
     */
    public void error(int errorCode);
}
