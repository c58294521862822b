/*
 * A settings request carrying SettingEnum's SPOKEN_LANGUAGE id and no payload override.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class SpokenLanguageRequest extends SettingsRequest {

    public SpokenLanguageRequest() {
        super(SettingEnum.SPOKEN_LANGUAGE.id);
    }
}
