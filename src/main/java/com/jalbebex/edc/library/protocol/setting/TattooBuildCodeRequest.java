/*
 * A settings request carrying SettingEnum's TATTOO_BUILD_CODE id and no payload override.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class TattooBuildCodeRequest extends SettingsRequest {

    public TattooBuildCodeRequest() {
        super(SettingEnum.TATTOO_BUILD_CODE.id);
    }
}
