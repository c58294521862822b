package com.jalbebex.edc.library.protocol.event;

import com.jalbebex.edc.library.protocol.Event;

/** Payload as BATTERY_INFO: levels, level, minutes of talk time, charging, talk time is a high estimate. */
public class BatteryStatusChangedEvent extends Event {
    private final int mNumLevels;
    private final int mLevel;
    private final int mMinutesOfTalkTime;
    private final boolean mCharging;
    private final boolean mTalkTimeIsHighEstimate;

    public BatteryStatusChangedEvent(int offset, byte[] message) {
        super(offset, message);
        mNumLevels = readU8();
        mLevel = readU8();
        mMinutesOfTalkTime = readU16();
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
