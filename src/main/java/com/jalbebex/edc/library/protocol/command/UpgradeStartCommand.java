/*
 * Builds a type-7 UPGRADE_START frame announcing a part and its total size: one part byte, then a
 * 4-byte big-endian size, both set through chaining setters.
 */
package com.jalbebex.edc.library.protocol.command;

import com.jalbebex.edc.library.protocol.MessageType;
import com.jalbebex.edc.library.protocol.OutgoingMessage;

import java.io.DataOutputStream;
import java.io.IOException;

public class UpgradeStartCommand extends OutgoingMessage {
    private int mPart;
    private int mSize;

    public UpgradeStartCommand() {
        super(MessageType.PERFORM_COMMAND_TYPE, CommandEnum.UPGRADE_START.id);
    }

    public UpgradeStartCommand setPart(int part) {
        mPart = part;
        return this;
    }

    public UpgradeStartCommand setSize(int size) {
        mSize = size;
        return this;
    }

    @Override
    protected void writePayload(DataOutputStream out) throws IOException {
        // The payload is 5 bytes, so the frame is 13 bytes with length field 11.
        out.writeByte(mPart);
        out.writeInt(mSize);
    }
}
