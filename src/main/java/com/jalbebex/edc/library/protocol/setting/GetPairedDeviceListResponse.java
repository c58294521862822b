/*
 * Parses the paired device list reply: a readU8 count, then the addresses packed back to back.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class GetPairedDeviceListResponse extends SettingsResponse {
    private final int mNumberOfPairedDevices;
    private final byte[] mDeviceList;

    public GetPairedDeviceListResponse(int offset, byte[] message) {
        super(offset, message);
        mNumberOfPairedDevices = readU8();
        // Each address takes 6 bytes, so 3 devices read 18 bytes and a count of 0 reads none.
        mDeviceList = readBytes(mNumberOfPairedDevices * 6);
    }

    public int getNumberOfPairedDevices() {
        return mNumberOfPairedDevices;
    }

    /** The addresses, 6 bytes each in wire order. */
    public byte[] getDeviceList() {
        return mDeviceList;
    }
}
