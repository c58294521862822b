/*
 * A settings request carrying SettingEnum's BANDWIDTHS id and no payload override.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class BandwidthsRequest extends SettingsRequest {

    public BandwidthsRequest() {
        super(SettingEnum.BANDWIDTHS.id);
    }
}
