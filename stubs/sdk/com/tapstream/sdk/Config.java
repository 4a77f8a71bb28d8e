// Stand-in for the Tapstream SDK's Config that the app calls: the app passes a default one and
// sets nothing on it.
package com.tapstream.sdk;

public class Config {

    public Config() {
    }
}
