// Stand-in for the AWS Mobile Analytics event client: keeps recorded and submitted events in memory.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

public class EventClient {

    private final List<AnalyticsEvent> mRecordedEvents = new ArrayList<>();
    private final List<AnalyticsEvent> mSubmittedEvents = new ArrayList<>();

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        mRecordedEvents.add(event);
    }

    public synchronized void submitEvents() {
        // Events only move to a list; the AWS client sends them to the service.
        mSubmittedEvents.addAll(mRecordedEvents);
        mRecordedEvents.clear();
    }

    public synchronized List<AnalyticsEvent> getSubmittedEvents() {
        return new ArrayList<>(mSubmittedEvents);
    }
}
