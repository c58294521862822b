/*
 * Parses the battery info reply by reading five fields in a fixed order: level count, level,
 * talk-time minutes, charging flag and estimate flag.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class BatteryInfoResponse extends SettingsResponse {
    private final int mNumLevels;
    private final int mLevel;
    private final int mMinutesOfTalkTime;
    private final boolean mCharging;
    private final boolean mTalkTimeIsHighEstimate;

    public BatteryInfoResponse(int offset, byte[] message) {
        super(offset, message);
        mNumLevels = readU8();
        mLevel = readU8();
        // Talk time is the only field read with readU16; the others use readU8.
        mMinutesOfTalkTime = readU16();
        // Any nonzero byte counts as true, so 1 and 255 both set the flag.
        mCharging = readU8() != 0;
        mTalkTimeIsHighEstimate = readU8() != 0;
    }

    public int getNumLevels() {
        return mNumLevels;
    }

    public int getLevel() {
        return mLevel;
    }

    public int getMinutesOfTalkTime() {
        return mMinutesOfTalkTime;
    }

    public boolean getCharging() {
        return mCharging;
    }

    public boolean getTalkTimeIsHighEstimate() {
        return mTalkTimeIsHighEstimate;
    }
}
