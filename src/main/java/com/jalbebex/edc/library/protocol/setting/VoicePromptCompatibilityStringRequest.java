/*
 * A settings request carrying SettingEnum's VOICE_PROMPT_COMPATIBILITY_STRING id and no payload
 * override of its own.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class VoicePromptCompatibilityStringRequest extends SettingsRequest {

    public VoicePromptCompatibilityStringRequest() {
        super(SettingEnum.VOICE_PROMPT_COMPATIBILITY_STRING.id);
    }
}
