/*
 * A settings request carrying SettingEnum's LEGACY_GET_BATTERY_LEVEL id and no payload override.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class LegacyGetBatteryLevelRequest extends SettingsRequest {

    public LegacyGetBatteryLevelRequest() {
        super(SettingEnum.LEGACY_GET_BATTERY_LEVEL.id);
    }
}
