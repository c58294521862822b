// Stand-in for the AWS Mobile Analytics manager: hands out one in-memory event client.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class MobileAnalyticsManager {

    private final EventClient mEventClient = new EventClient();

    public EventClient getEventClient() {
        return mEventClient;
    }
}
