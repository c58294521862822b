/*
 * A settings request carrying SettingEnum's TATTOO_SERIAL_NUMBER id and no payload override.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class TattooSerialNumberRequest extends SettingsRequest {

    public TattooSerialNumberRequest() {
        super(SettingEnum.TATTOO_SERIAL_NUMBER.id);
    }
}
