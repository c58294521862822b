/*
 * A settings request carrying SettingEnum's LEGACY_GET_SERIAL_NUMBER id and no payload override.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class LegacyGetSerialNumberRequest extends SettingsRequest {

    public LegacyGetSerialNumberRequest() {
        super(SettingEnum.LEGACY_GET_SERIAL_NUMBER.id);
    }
}
