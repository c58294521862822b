/*
 * Parses the reply that SettingEnum maps to the LEGACY_HARDWARE_COMPATIBILITY_VERSION id, reading
 * its whole value as a String.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class LegacyHardwareCompatibilityResponse extends SettingsResponse {
    private final String mHardwareCompatibilityString;

    public LegacyHardwareCompatibilityResponse(int offset, byte[] message) {
        super(offset, message);
        mHardwareCompatibilityString = readString();
    }

    public String getHardwareCompatibilityString() {
        return mHardwareCompatibilityString;
    }
}
