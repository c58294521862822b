/*
 * Parses the bandwidths reply as a count-prefixed list of values.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class BandwidthsResponse extends SettingsResponse {
    private final int[] mBandwidths;

    public BandwidthsResponse(int offset, byte[] message) {
        super(offset, message);
        // The first readU8 gives the count: 0 leaves an empty array and reads nothing more, while
        // 3 reads three more values.
        mBandwidths = new int[readU8()];
        for (int i = 0; i < mBandwidths.length; i++) {
            mBandwidths[i] = readU8();
        }
    }

    /** Indexed by interface type. */
    public int[] getBandwidths() {
        return mBandwidths;
    }
}
