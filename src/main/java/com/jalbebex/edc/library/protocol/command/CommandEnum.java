/*
 * Command ids, sent in the id field of type-7 frames, plus a reader for their success replies.
 */
package com.jalbebex.edc.library.protocol.command;

import com.jalbebex.edc.library.protocol.CommandResult;

public enum CommandEnum {
    SET_AUDIO_BANDWIDTH(0x0B01),
    DELETE_PAIRED_DEVICE(0x0B02),
    CONNECT_DEVICE(0x0B03),
    DISCONNECT_DEVICE(0x0B04),
    REGISTER_CHARGER(0x0B05),
    SET_BOOT_MODE(0x0B06),
    LEGACY_CLEAR_EVENT_DATA(0x0B07),
    UPGRADE_START(0x0B10),
    UPGRADE_DATA(0x0B11),
    UPGRADE_COMMIT(0x0B12);

    public final int id;

    CommandEnum(int id) {
        this.id = id;
    }

    /** Reads a command success frame (type 8). */
    public static CommandResult resolve(byte[] frame) {
        // Offset 0 means the frame must begin with the 8-byte header; the type byte is not checked
        // here.
        return new CommandResult(0, frame);
    }
}
