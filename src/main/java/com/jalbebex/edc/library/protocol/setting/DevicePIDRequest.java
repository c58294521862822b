/*
 * A settings request carrying SettingEnum's DEVICE_PID id and no payload override.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class DevicePIDRequest extends SettingsRequest {

    public DevicePIDRequest() {
        super(SettingEnum.DEVICE_PID.id);
    }
}
