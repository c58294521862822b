/*
 * Parses the legacy firmware version reply: a readU8 device mode first, then the version as a
 * String.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class LegacyFirmwareVersionSettingResponse extends SettingsResponse {
    private final int mDeviceMode;
    private final String mFirmwareVersion;

    public LegacyFirmwareVersionSettingResponse(int offset, byte[] message) {
        super(offset, message);
        mDeviceMode = readU8();
        // Read after the mode byte; swapping these two reads would misparse both fields.
        mFirmwareVersion = readString();
    }

    public int getDeviceMode() {
        return mDeviceMode;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }
}
