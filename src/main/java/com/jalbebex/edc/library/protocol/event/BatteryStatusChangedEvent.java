/*
 * A battery event whose payload matches the BATTERY_INFO setting reply. It parses the same frame a
 * second time with that response class and forwards each getter to it.
 */
package com.jalbebex.edc.library.protocol.event;

import com.jalbebex.edc.library.protocol.Event;
import com.jalbebex.edc.library.protocol.setting.BatteryInfoResponse;

/** Payload as BATTERY_INFO, read by its response class. */
public class BatteryStatusChangedEvent extends Event {
    private final BatteryInfoResponse mInfo;

    public BatteryStatusChangedEvent(int offset, byte[] message) {
        super(offset, message);
        // The response gets the same offset and array as this event; this event's own buffer is
        // never advanced past the header.
        mInfo = new BatteryInfoResponse(offset, message);
    }

    public int getNumLevels() {
        return mInfo.getNumLevels();
    }

    public int getLevel() {
        return mInfo.getLevel();
    }

    public int getMinutesOfTalkTime() {
        return mInfo.getMinutesOfTalkTime();
    }

    public boolean getCharging() {
        return mInfo.getCharging();
    }

    public boolean getTalkTimeIsHighEstimate() {
        return mInfo.getTalkTimeIsHighEstimate();
    }
}
