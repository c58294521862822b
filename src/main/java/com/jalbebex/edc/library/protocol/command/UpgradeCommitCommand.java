/*
 * Builds a type-7 UPGRADE_COMMIT frame whose single payload byte is the part number; setPart
 * returns this so it can be chained.
 */
package com.jalbebex.edc.library.protocol.command;

import com.jalbebex.edc.library.protocol.MessageType;
import com.jalbebex.edc.library.protocol.OutgoingMessage;

import java.io.DataOutputStream;
import java.io.IOException;

public class UpgradeCommitCommand extends OutgoingMessage {
    private int mPart;

    public UpgradeCommitCommand() {
        super(MessageType.PERFORM_COMMAND_TYPE, CommandEnum.UPGRADE_COMMIT.id);
    }

    public UpgradeCommitCommand setPart(int part) {
        mPart = part;
        return this;
    }

    @Override
    protected void writePayload(DataOutputStream out) throws IOException {
        // Only the low 8 bits of the part are sent.
        out.writeByte(mPart);
    }
}
