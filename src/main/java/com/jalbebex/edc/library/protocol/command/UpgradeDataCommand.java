/*
 * Builds a type-7 UPGRADE_DATA frame: a 4-byte big-endian offset, then the data chunk. Both are
 * set through chaining setters.
 */
package com.jalbebex.edc.library.protocol.command;

import com.jalbebex.edc.library.protocol.MessageType;
import com.jalbebex.edc.library.protocol.OutgoingMessage;

import java.io.DataOutputStream;
import java.io.IOException;

public class UpgradeDataCommand extends OutgoingMessage {
    private int mOffset;
    private byte[] mData;

    public UpgradeDataCommand() {
        super(MessageType.PERFORM_COMMAND_TYPE, CommandEnum.UPGRADE_DATA.id);
    }

    public UpgradeDataCommand setOffset(int offset) {
        mOffset = offset;
        return this;
    }

    /** At most 512 bytes. */
    public UpgradeDataCommand setData(byte[] data) {
        mData = data;
        return this;
    }

    @Override
    protected void writePayload(DataOutputStream out) throws IOException {
        // For a full 512-byte chunk at offset 1024, the frame is 8 + 4 + 512 = 524 bytes with
        // length field 522.
        out.writeInt(mOffset);
        out.write(mData);
    }
}
