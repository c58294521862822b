/*
 * Parses one statistic: a 16-bit index, read and dropped, then the name string and a readU32
 * counter kept in a long.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class GetStatisticsDataResponse extends SettingsResponse {
    private final String mNameString;
    private final long mCounterValue;

    public GetStatisticsDataResponse(int offset, byte[] message) {
        super(offset, message);
        readU16(); // index
        // The name comes before the counter, so this read must stay ahead of readU32.
        mNameString = readString();
        mCounterValue = readU32();
    }

    public String getNameString() {
        return mNameString;
    }

    public long getCounterValue() {
        return mCounterValue;
    }
}
