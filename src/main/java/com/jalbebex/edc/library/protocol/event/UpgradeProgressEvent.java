/*
 * A progress event giving which part is being flashed and its percentage, read as two unsigned
 * bytes right after the header.
 */
package com.jalbebex.edc.library.protocol.event;

import com.jalbebex.edc.library.protocol.Event;

public class UpgradeProgressEvent extends Event {
    private final int mPart;
    private final int mPercent;

    public UpgradeProgressEvent(int offset, byte[] message) {
        super(offset, message);
        // Order matters: part is byte 8 and percent is byte 9, counted from the offset.
        mPart = readU8();
        mPercent = readU8();
    }

    public int getPart() {
        return mPart;
    }

    /** Percent flashed, 0-100. */
    public int getPercent() {
        return mPercent;
    }
}
