/*
 * A charger-removed event; nothing past the header is read.
 */
package com.jalbebex.edc.library.protocol.event;

import com.jalbebex.edc.library.protocol.Event;

public class ChargerRemovedEvent extends Event {

    public ChargerRemovedEvent(int offset, byte[] message) {
        super(offset, message);
    }
}
