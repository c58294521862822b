/*
 * A settings request carrying SettingEnum's PRODUCT_NAME id and no payload override.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class ProductNameRequest extends SettingsRequest {

    public ProductNameRequest() {
        super(SettingEnum.PRODUCT_NAME.id);
    }
}
