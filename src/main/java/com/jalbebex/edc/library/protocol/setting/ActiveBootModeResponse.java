/*
 * Parses the active boot mode reply: after the superclass constructor runs, one readU8 value
 * becomes the mode.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class ActiveBootModeResponse extends SettingsResponse {
    private final int mActiveBootMode;

    public ActiveBootModeResponse(int offset, byte[] message) {
        super(offset, message);
        mActiveBootMode = readU8();
    }

    public int getActiveBootMode() {
        return mActiveBootMode;
    }
}
