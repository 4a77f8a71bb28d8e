// Stand-in for Google Analytics' HitBuilders that the app calls: the builders collect hit
// parameters under the Measurement Protocol keys (&t, &ec, &ea, &el, &cdN) and build() returns them.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> mParams = new HashMap<String, String>();

        public EventBuilder() {
            mParams.put("&t", "event");
        }

        public EventBuilder(String category, String action) {
            this();
            setCategory(category);
            setAction(action);
        }

        public EventBuilder setCategory(String category) {
            put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }

        private void put(String key, String value) {
            if (value == null)
                mParams.remove(key);
            else
                mParams.put(key, value);
        }
    }

    public static class AppViewBuilder {
        private final Map<String, String> mParams = new HashMap<String, String>();

        public AppViewBuilder() {
            mParams.put("&t", "screenview");
        }

        public AppViewBuilder setCustomDimension(int index, String dimension) {
            if (dimension == null)
                mParams.remove("&cd" + index);
            else
                mParams.put("&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }
}
