/*
 * Parses the product name reply: after the superclass constructor runs, one readString value is
 * kept as the name.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class ProductNameResponse extends SettingsResponse {
    private final String mProductName;

    public ProductNameResponse(int offset, byte[] message) {
        super(offset, message);
        mProductName = readString();
    }

    public String getProductName() {
        return mProductName;
    }
}
