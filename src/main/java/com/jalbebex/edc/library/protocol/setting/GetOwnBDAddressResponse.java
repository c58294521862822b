/*
 * Parses the device's own address reply, keeping the byte array that readAddress returns.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class GetOwnBDAddressResponse extends SettingsResponse {
    private final byte[] mBdAddress;

    public GetOwnBDAddressResponse(int offset, byte[] message) {
        super(offset, message);
        mBdAddress = readAddress();
    }

    public byte[] getBdAddress() {
        return mBdAddress;
    }
}
