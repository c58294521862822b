/*
 * A settings request carrying SettingEnum's LEGACY_HARDWARE_COMPATIBILITY_VERSION id and no
 * payload override of its own.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class LegacyHardwareCompatibilityVersionRequest extends SettingsRequest {

    public LegacyHardwareCompatibilityVersionRequest() {
        super(SettingEnum.LEGACY_HARDWARE_COMPATIBILITY_VERSION.id);
    }
}
