/*
 * A request frame of type 4 with no payload, whose id is the setting id.
 */
package com.jalbebex.edc.library.protocol;

public class SettingsRequest extends OutgoingMessage {

    public SettingsRequest(int settingId) {
        super(MessageType.SETTING_REQUEST_TYPE, settingId);
    }
}
