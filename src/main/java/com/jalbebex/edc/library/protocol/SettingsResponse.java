/*
 * A setting success frame; getType returns the setting id, and the payload is left in the buffer
 * for the read methods.
 */
package com.jalbebex.edc.library.protocol;

public class SettingsResponse extends IncomingMessage {

    public SettingsResponse(int offset, byte[] message) {
        super(offset, message);
    }

    /** The setting id. */
    public int getType() {
        return getMessageId();
    }
}
