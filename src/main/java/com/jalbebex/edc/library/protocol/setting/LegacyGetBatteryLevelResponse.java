/*
 * Parses the legacy battery level reply: after the superclass constructor runs, one readU8 value
 * is kept as the level.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class LegacyGetBatteryLevelResponse extends SettingsResponse {
    private final int mBatteryLevel;

    public LegacyGetBatteryLevelResponse(int offset, byte[] message) {
        super(offset, message);
        mBatteryLevel = readU8();
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }
}
