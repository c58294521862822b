/*
 * Parses the frame eagerly in the constructor into a list of supported setting ids, and exposes
 * the header id as the internal id.
 */
package com.jalbebex.edc.library.protocol.negotiation;

import com.jalbebex.edc.library.protocol.IncomingMessage;

import java.util.ArrayList;
import java.util.List;

/** Metadata frame (type 3): id = internal id, u16 n, then n setting ids. */
public class MetaDataIncomingMessage extends IncomingMessage {
    private final List<Integer> mSupportedSettings = new ArrayList<Integer>();

    public MetaDataIncomingMessage(byte[] message) {
        super(0, message);
        // A count of 0 leaves the list empty; a count of 2 needs 4 more bytes, and a shorter frame
        // makes ByteBuffer throw.
        int count = readU16();
        for (int i = 0; i < count; i++) {
            mSupportedSettings.add(readU16());
        }
    }

    public int getInternalId() {
        return getMessageId();
    }

    public List<Integer> getSupportedSettings() {
        // The live list is returned, so callers can change it.
        return mSupportedSettings;
    }
}
