/*
 * Parses the device PID reply: after the superclass constructor runs, one readU16 value is kept as
 * the PID.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class DevicePIDResponse extends SettingsResponse {
    private final int mPid;

    public DevicePIDResponse(int offset, byte[] message) {
        super(offset, message);
        mPid = readU16();
    }

    public int getPid() {
        return mPid;
    }
}
