/*
 * A settings request for one paired device's details, whose payload is the address set beforehand.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

import java.io.DataOutputStream;
import java.io.IOException;

public class GetPairedDeviceInfoRequest extends SettingsRequest {
    private byte[] mBDAddress;

    public GetPairedDeviceInfoRequest() {
        super(SettingEnum.GET_PAIRED_DEVICE_INFO.id);
    }

    /** The 6 address bytes in wire order. */
    public void setBDAddress(byte[] bdAddress) {
        mBDAddress = bdAddress;
    }

    @Override
    protected void writePayload(DataOutputStream out) throws IOException {
        // Writes the array as given; setBDAddress must run first, since a null array makes write
        // throw NullPointerException.
        out.write(mBDAddress);
    }
}
