// Stand-in for Google Analytics' HitBuilders (play-services-analytics can't be had here): build the
// parameter maps of event and screen view hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    private HitBuilders() {
    }

    public static class EventBuilder {

        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        private EventBuilder set(String key, String value) {
            if (value != null) {
                params.put(key, value);
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    /**
     * This stub's screen view builder offers only build, so its hit holds just the hit type,
     * unlike the real one, which also takes custom dimensions and metrics.
     */
    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> params = new HashMap<>();
            params.put("&t", "screenview");
            return params;
        }
    }
}
