/*
 * A settings request carrying SettingEnum's GET_COLOR_CODE id and no payload override.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class GetColorCodeRequest extends SettingsRequest {

    public GetColorCodeRequest() {
        super(SettingEnum.GET_COLOR_CODE.id);
    }
}
