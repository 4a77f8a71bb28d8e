// Stand-in for Fabric's Kit base class that the app uses through Crashlytics: a kit is whatever
// Fabric.with() is handed; this one carries no behaviour of its own.
package io.fabric.sdk.android;

public abstract class Kit {
}
