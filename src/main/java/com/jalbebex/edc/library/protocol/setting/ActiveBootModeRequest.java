/*
 * A settings request carrying SettingEnum's ACTIVE_BOOT_MODE id and no payload override of its
 * own.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class ActiveBootModeRequest extends SettingsRequest {

    public ActiveBootModeRequest() {
        super(SettingEnum.ACTIVE_BOOT_MODE.id);
    }
}
