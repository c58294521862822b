/*
 * Known exception codes, plus a reader that turns a type-6 or type-9 frame into a
 * BladeRunnerException holding the refused message's id and the code.
 */
package com.jalbebex.edc.library.protocol.exception;

import com.jalbebex.edc.library.protocol.BladeRunnerException;
import com.jalbebex.edc.library.protocol.IncomingMessage;

public enum ExceptionEnum {
    ILLEGAL_VALUE(0x0D01),
    UNKNOWN_MESSAGE(0x0D02),
    DEVICE_NOT_FOUND(0x0D03),
    UPGRADE_REJECTED(0x0D04);

    public final int id;

    ExceptionEnum(int id) {
        this.id = id;
    }

    /** Reads a setting or command exception frame (type 6 or 9); null for an unknown code. */
    public static BladeRunnerException resolveException(byte[] frame) {
        IncomingMessage message = new IncomingMessage(0, frame);
        // The code is the first u16 after the header; code 0x0D04 on message 0x0B10 gives
        // "Exception 0x0D04 for message 0x0B10".
        int code = message.readU16();
        for (ExceptionEnum exception : values()) {
            if (exception.id == code)
                return new BladeRunnerException(message.getMessageId(), code);
        }
        // Codes outside the four listed give null rather than an exception.
        return null;
    }
}
