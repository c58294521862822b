/*
 * Parses the voice prompt version string reply, keeping the readText result as a byte array rather
 * than converting it to a String.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsResponse;

public class VoicePromptVersionStringResponse extends SettingsResponse {
    private final byte[] mVoicePromptVersion;

    public VoicePromptVersionStringResponse(int offset, byte[] message) {
        super(offset, message);
        mVoicePromptVersion = readText();
    }

    public byte[] getVoicePromptVersion() {
        return mVoicePromptVersion;
    }
}
