/*
 * A settings request for one statistic, with the statistics index as its payload.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

import java.io.DataOutputStream;
import java.io.IOException;

public class GetStatisticsDataRequest extends SettingsRequest {
    private int mStatisticsIndex;

    public GetStatisticsDataRequest() {
        super(SettingEnum.GET_STATISTICS_DATA.id);
    }

    public GetStatisticsDataRequest setStatisticsIndex(int statisticsIndex) {
        mStatisticsIndex = statisticsIndex;
        return this;
    }

    @Override
    protected void writePayload(DataOutputStream out) throws IOException {
        // writeShort sends the low 16 bits, high byte first, so 0x10003 goes out as 00 03; if the
        // setter never ran, 0 is sent.
        out.writeShort(mStatisticsIndex);
    }
}
