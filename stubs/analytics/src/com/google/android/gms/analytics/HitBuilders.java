// Stand-in for Google Analytics (play-services-analytics, not served here); it sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            // Returns an empty map, while the library's builder already holds the screenview hit
            // type.
            return new HashMap<>();
        }
    }
}
