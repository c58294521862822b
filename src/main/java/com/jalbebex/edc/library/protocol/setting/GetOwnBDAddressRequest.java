/*
 * A settings request carrying SettingEnum's GET_OWN_BD_ADDRESS id and no payload override.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class GetOwnBDAddressRequest extends SettingsRequest {

    public GetOwnBDAddressRequest() {
        super(SettingEnum.GET_OWN_BD_ADDRESS.id);
    }
}
