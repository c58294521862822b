/*
 * A settings request carrying SettingEnum's GET_NUMBER_OF_STATISTICS id and no payload override.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class GetNumberOfStatisticsRequest extends SettingsRequest {

    public GetNumberOfStatisticsRequest() {
        super(SettingEnum.GET_NUMBER_OF_STATISTICS.id);
    }
}
