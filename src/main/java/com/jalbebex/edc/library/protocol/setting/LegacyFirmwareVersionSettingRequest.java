/*
 * A settings request carrying SettingEnum's LEGACY_FIRMWARE_VERSION id and no payload override of
 * its own.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class LegacyFirmwareVersionSettingRequest extends SettingsRequest {

    public LegacyFirmwareVersionSettingRequest() {
        super(SettingEnum.LEGACY_FIRMWARE_VERSION.id);
    }
}
