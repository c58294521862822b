/*
 * Parses the color code reply, keeping the readText result as a byte array rather than a String.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class GetColorCodeResponse extends SettingsResponse {
    private final byte[] mColorCode;

    public GetColorCodeResponse(int offset, byte[] message) {
        super(offset, message);
        mColorCode = readText();
    }

    public byte[] getColorCode() {
        return mColorCode;
    }
}
