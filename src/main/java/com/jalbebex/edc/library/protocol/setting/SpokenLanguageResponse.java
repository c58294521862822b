/*
 * Parses the spoken language reply: after the superclass constructor runs, one readU16 value is
 * kept as the language id.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class SpokenLanguageResponse extends SettingsResponse {
    private final int mLanguageId;

    public SpokenLanguageResponse(int offset, byte[] message) {
        super(offset, message);
        mLanguageId = readU16();
    }

    public int getLanguageId() {
        return mLanguageId;
    }
}
