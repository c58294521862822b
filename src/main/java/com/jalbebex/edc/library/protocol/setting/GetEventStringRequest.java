/*
 * A settings request for one event string, with the event sequence number as its payload.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

import java.io.DataOutputStream;
import java.io.IOException;

public class GetEventStringRequest extends SettingsRequest {
    private int mEventSequenceNumber;

    public GetEventStringRequest() {
        super(SettingEnum.GET_EVENT_STRING.id);
    }

    public GetEventStringRequest setEventSequenceNumber(int eventSequenceNumber) {
        mEventSequenceNumber = eventSequenceNumber;
        return this;
    }

    @Override
    protected void writePayload(DataOutputStream out) throws IOException {
        // writeShort sends the low 16 bits, high byte first, so 0x10002 goes out as 00 02; if the
        // setter never ran, 0 is sent.
        out.writeShort(mEventSequenceNumber);
    }
}
