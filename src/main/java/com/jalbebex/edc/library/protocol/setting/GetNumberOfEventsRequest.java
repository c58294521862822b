/*
 * A settings request carrying SettingEnum's GET_NUMBER_OF_EVENTS id and no payload override.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class GetNumberOfEventsRequest extends SettingsRequest {

    public GetNumberOfEventsRequest() {
        super(SettingEnum.GET_NUMBER_OF_EVENTS.id);
    }
}
