/*
 * Parses the tattoo build code reply, keeping the readText result as a byte array rather than a
 * String.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class TattooBuildCodeResponse extends SettingsResponse {
    private final byte[] mBuildCode;

    public TattooBuildCodeResponse(int offset, byte[] message) {
        super(offset, message);
        mBuildCode = readText();
    }

    public byte[] getBuildCode() {
        return mBuildCode;
    }
}
