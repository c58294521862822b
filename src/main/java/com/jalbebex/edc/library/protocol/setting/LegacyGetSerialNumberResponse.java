/*
 * Parses the legacy serial number reply as a String, unlike the tattoo serial number reply, which
 * keeps raw bytes.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class LegacyGetSerialNumberResponse extends SettingsResponse {
    private final String mSerialNumber;

    public LegacyGetSerialNumberResponse(int offset, byte[] message) {
        super(offset, message);
        mSerialNumber = readString();
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }
}
