/*
 * Parses the tattoo serial number reply, keeping the readText result as a byte array rather than a
 * String.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class TattooSerialNumberResponse extends SettingsResponse {
    private final byte[] mSerialNumber;

    public TattooSerialNumberResponse(int offset, byte[] message) {
        super(offset, message);
        mSerialNumber = readText();
    }

    public byte[] getSerialNumber() {
        return mSerialNumber;
    }
}
