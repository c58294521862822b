/*
 * A legacy charger-attached event; only the header is parsed.
 */
package com.jalbebex.edc.library.protocol.event;

import com.jalbebex.edc.library.protocol.Event;

public class LegacyChargerConnectedEvent extends Event {

    public LegacyChargerConnectedEvent(int offset, byte[] message) {
        super(offset, message);
    }
}
