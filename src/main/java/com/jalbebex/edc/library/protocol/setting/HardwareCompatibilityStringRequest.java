/*
 * A settings request carrying SettingEnum's HARDWARE_COMPATIBILITY_STRING id and no payload
 * override of its own.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class HardwareCompatibilityStringRequest extends SettingsRequest {

    public HardwareCompatibilityStringRequest() {
        super(SettingEnum.HARDWARE_COMPATIBILITY_STRING.id);
    }
}
