/*
 * Parses the voice prompt compatibility string reply, keeping the readText result as a byte array
 * rather than converting it to a String.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class VoicePromptCompatibilityStringResponse extends SettingsResponse {
    private final byte[] mVoicePromptCompatiblityVersion;

    public VoicePromptCompatibilityStringResponse(int offset, byte[] message) {
        super(offset, message);
        mVoicePromptCompatiblityVersion = readText();
    }

    public byte[] getVoicePromptCompatiblityVersion() {
        return mVoicePromptCompatiblityVersion;
    }
}
