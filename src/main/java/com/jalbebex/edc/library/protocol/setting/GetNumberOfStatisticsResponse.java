/*
 * Parses the statistics count reply: after the superclass constructor runs, one readU16 value is
 * kept as the count.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class GetNumberOfStatisticsResponse extends SettingsResponse {
    private final int mNumberOfStatistics;

    public GetNumberOfStatisticsResponse(int offset, byte[] message) {
        super(offset, message);
        mNumberOfStatistics = readU16();
    }

    public int getNumberOfStatistics() {
        return mNumberOfStatistics;
    }
}
