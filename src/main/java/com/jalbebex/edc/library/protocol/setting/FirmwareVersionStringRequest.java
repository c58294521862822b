/*
 * A settings request carrying SettingEnum's FIRMWARE_VERSION_STRING id and no payload override of
 * its own.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class FirmwareVersionStringRequest extends SettingsRequest {

    public FirmwareVersionStringRequest() {
        super(SettingEnum.FIRMWARE_VERSION_STRING.id);
    }
}
