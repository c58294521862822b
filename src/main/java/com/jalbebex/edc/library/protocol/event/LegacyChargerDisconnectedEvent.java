/*
 * A legacy charger-detached event; only its header is parsed.
 */
package com.jalbebex.edc.library.protocol.event;

import com.jalbebex.edc.library.protocol.Event;

public class LegacyChargerDisconnectedEvent extends Event {

    public LegacyChargerDisconnectedEvent(int offset, byte[] message) {
        super(offset, message);
    }
}
