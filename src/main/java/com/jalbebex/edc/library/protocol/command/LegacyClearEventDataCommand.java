/*
 * A type-7 LEGACY_CLEAR_EVENT_DATA frame with no payload: 8 bytes with a length field of 6.
 */
package com.jalbebex.edc.library.protocol.command;

import com.jalbebex.edc.library.protocol.MessageType;
import com.jalbebex.edc.library.protocol.OutgoingMessage;

public class LegacyClearEventDataCommand extends OutgoingMessage {

    public LegacyClearEventDataCommand() {
        super(MessageType.PERFORM_COMMAND_TYPE, CommandEnum.LEGACY_CLEAR_EVENT_DATA.id);
    }
}
