/*
 * Parses an event string reply: a 16-bit sequence number, read and dropped, then the 16-bit event
 * value and a string.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class GetEventStringResponse extends SettingsResponse {
    private final int mEventValue;
    private final String mEventString;

    public GetEventStringResponse(int offset, byte[] message) {
        super(offset, message);
        readU16(); // sequence number
        // Reading the sequence number first keeps this read aligned on the event value.
        mEventValue = readU16();
        mEventString = readString();
    }

    public int getEventValue() {
        return mEventValue;
    }

    public String getEventString() {
        return mEventString;
    }
}
