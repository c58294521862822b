/*
 * Base of the event frames; getType returns the event id from the header.
 */
package com.jalbebex.edc.library.protocol;

public class Event extends IncomingMessage {

    public Event(int offset, byte[] message) {
        super(offset, message);
    }

    /** The event id. */
    public int getType() {
        return getMessageId();
    }
}
