/*
 * A charger-attached event; it reads nothing beyond the header.
 */
package com.jalbebex.edc.library.protocol.event;

import com.jalbebex.edc.library.protocol.Event;

public class ChargerConnectedEvent extends Event {

    public ChargerConnectedEvent(int offset, byte[] message) {
        super(offset, message);
    }
}
