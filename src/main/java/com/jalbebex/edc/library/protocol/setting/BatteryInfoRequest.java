/*
 * A settings request carrying SettingEnum's BATTERY_INFO id and no payload override.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class BatteryInfoRequest extends SettingsRequest {

    public BatteryInfoRequest() {
        super(SettingEnum.BATTERY_INFO.id);
    }
}
