// Stand-in for the Digits SDK's EventRecorder: records analytics events, kept in memory in the
// order they came.
package com.digits.sdk.android;

import java.util.ArrayList;
import java.util.List;

public class EventRecorder {
    private final List<AttributableInviteEvent> events = new ArrayList<>();

    public synchronized void record(AttributableInviteEvent event) {
        events.add(event);
    }

    /** A copy of the events recorded so far. */
    public synchronized List<AttributableInviteEvent> getEvents() {
        return new ArrayList<>(events);
    }
}
