/*
 * Parses the firmware version string reply, keeping the readText result as a byte array rather
 * than converting it to a String.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class FirmwareVersionStringResponse extends SettingsResponse {
    private final byte[] mFirmwareVersion;

    public FirmwareVersionStringResponse(int offset, byte[] message) {
        super(offset, message);
        mFirmwareVersion = readText();
    }

    public byte[] getFirmwareVersion() {
        return mFirmwareVersion;
    }
}
