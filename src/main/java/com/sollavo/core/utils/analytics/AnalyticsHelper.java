package com.sollavo.core.utils.analytics;

import com.sollavo.core.utils.Logger;

/**
 * The app's analytics events. They go to the app's log; no analytics service is used.
 */
public class AnalyticsHelper {

    private static void event(String name, Object... params) {
        StringBuilder line = new StringBuilder("Analytics: ").append(name);
        for (Object param : params) {
            line.append(' ').append(param);
        }
        Logger.logD(line.toString());
    }

    public static void subscribeButtonClick() {
        event("subscribe_button_click");
    }
}
