/*
 * A settings request carrying SettingEnum's GET_PAIRED_DEVICE_LIST id and no payload override.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class GetPairedDeviceListRequest extends SettingsRequest {

    public GetPairedDeviceListRequest() {
        super(SettingEnum.GET_PAIRED_DEVICE_LIST.id);
    }
}
