// Stand-in for the AWS Mobile Analytics event: a type and string attributes.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {

    private final String mEventType;
    private final Map<String, String> mAttributes = new HashMap<>();

    AnalyticsEvent(String eventType) {
        mEventType = eventType;
    }

    public AnalyticsEvent withAttribute(String name, String value) {
        mAttributes.put(name, value);
        return this;
    }

    public String getEventType() {
        return mEventType;
    }

    public String getAttribute(String name) {
        return mAttributes.get(name);
    }
}
