/*
 * Parses the event count reply: after the superclass constructor runs, one readU16 value is kept
 * as the count.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class GetNumberOfEventsResponse extends SettingsResponse {
    private final int mNumberOfEvents;

    public GetNumberOfEventsResponse(int offset, byte[] message) {
        super(offset, message);
        mNumberOfEvents = readU16();
    }

    public int getNumberOfEvents() {
        return mNumberOfEvents;
    }
}
