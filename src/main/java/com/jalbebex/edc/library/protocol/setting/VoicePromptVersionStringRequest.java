/*
 * A settings request carrying SettingEnum's VOICE_PROMPT_VERSION_STRING id and no payload
 * override.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.SettingsRequest;

public class VoicePromptVersionStringRequest extends SettingsRequest {

    public VoicePromptVersionStringRequest() {
        super(SettingEnum.VOICE_PROMPT_VERSION_STRING.id);
    }
}
