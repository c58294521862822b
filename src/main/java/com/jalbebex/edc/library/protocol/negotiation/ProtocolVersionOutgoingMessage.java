/*
 * Builds the host's protocol version message by passing the superclass the host protocol version
 * type and the version value 1.
 */
package com.jalbebex.edc.library.protocol.negotiation;

import com.jalbebex.edc.library.protocol.MessageType;
import com.jalbebex.edc.library.protocol.OutgoingMessage;

/** The host's protocol version 1: 00 06 00 00 00 01 00 01. */
public class ProtocolVersionOutgoingMessage extends OutgoingMessage {

    public ProtocolVersionOutgoingMessage() {
        super(MessageType.HOST_PROTOCOL_VERSION_TYPE, 1);
    }
}
