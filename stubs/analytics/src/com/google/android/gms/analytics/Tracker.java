// Stand-in for Google Analytics (play-services-analytics, not served here); it sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
    }
}
