/*
 * Parses the hardware compatibility string reply, keeping the readText result as a byte array
 * rather than converting it to a String.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class HardwareCompatibilityStringResponse extends SettingsResponse {
    private final byte[] mHardwareCompatiblityVersion;

    public HardwareCompatibilityStringResponse(int offset, byte[] message) {
        super(offset, message);
        mHardwareCompatiblityVersion = readText();
    }

    public byte[] getHardwareCompatiblityVersion() {
        return mHardwareCompatiblityVersion;
    }
}
