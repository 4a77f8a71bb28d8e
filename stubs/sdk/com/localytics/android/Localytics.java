// Stand-in for the Localytics SDK that the app calls: tagged events are logged with
// android.util.Log and kept in a process-wide list that a caller (a test) can read.
package com.localytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Localytics {

    private static final String TAG = "Localytics";
    private static final List<TaggedEvent> sTaggedEvents = new ArrayList<TaggedEvent>();

    /** One tagEvent call: the event name and its attributes (empty when none were given). */
    public static final class TaggedEvent {
        public final String name;
        public final Map<String, String> attributes;

        TaggedEvent(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }

        @Override
        public String toString() {
            return name + " " + attributes;
        }
    }

    public Localytics() {
    }

    public static void tagEvent(String eventName) {
        tagEvent(eventName, null);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        Map<String, String> copy = attributes == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(attributes));
        TaggedEvent event = new TaggedEvent(eventName, copy);
        synchronized (sTaggedEvents) {
            sTaggedEvents.add(event);
        }
        Log.i(TAG, "Tagged event: " + event);
    }

    /** Every event tagged in this process, oldest first (a snapshot). */
    public static List<TaggedEvent> getTaggedEvents() {
        synchronized (sTaggedEvents) {
            return new ArrayList<TaggedEvent>(sTaggedEvents);
        }
    }
}
