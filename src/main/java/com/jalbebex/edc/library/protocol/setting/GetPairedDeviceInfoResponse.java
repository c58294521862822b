/*
 * Parses a paired device's details: an address, read and dropped, then a readU32 class of device
 * kept in a long, and a name string.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class GetPairedDeviceInfoResponse extends SettingsResponse {
    private final long mClassOfDevice;
    private final String mDeviceName;

    public GetPairedDeviceInfoResponse(int offset, byte[] message) {
        super(offset, message);
        // The address is skipped so that the next read starts at the class of device.
        readAddress();
        mClassOfDevice = readU32();
        mDeviceName = readString();
    }

    public long getClassOfDevice() {
        return mClassOfDevice;
    }

    public String getDeviceName() {
        return mDeviceName;
    }
}
