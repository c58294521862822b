package com.jalbebex.edc.library.protocol.negotiation;

import com.jalbebex.edc.library.protocol.IncomingMessage;

/** The headset's version frame (type 2); its id is the protocol version. */
public class ProtocolVersionIncomingMessage {
    private int mVersion;

    public void parse(byte[] message) {
        mVersion = new IncomingMessage(0, message).getMessageId();
    }
}
