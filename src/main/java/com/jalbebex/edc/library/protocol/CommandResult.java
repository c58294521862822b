/*
 * A command success frame; both getters return the command id read from the header.
 */
package com.jalbebex.edc.library.protocol;

public class CommandResult extends IncomingMessage {

    public CommandResult(int offset, byte[] message) {
        super(offset, message);
    }

    /** The command id. */
    public int getType() {
        return getMessageId();
    }

    public int getBladeRunnerMessageId() {
        return getMessageId();
    }
}
