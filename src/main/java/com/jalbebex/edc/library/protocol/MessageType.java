/*
 * Maps the wire type numbers 1 to 10 to named constants.
 */
package com.jalbebex.edc.library.protocol;

/** The message type carried in the low nibble of a frame's byte 5. */
public enum MessageType {
    HOST_PROTOCOL_VERSION_TYPE(1),
    DEVICE_PROTOCOL_VERSION_TYPE(2),
    METADATA_TYPE(3),
    SETTING_REQUEST_TYPE(4),
    SETTING_RESULT_SUCCESS_TYPE(5),
    SETTING_RESULT_EXCEPTION_TYPE(6),
    PERFORM_COMMAND_TYPE(7),
    PERFORM_COMMAND_RESULT_SUCCESS_TYPE(8),
    PERFORM_COMMAND_RESULT_EXCEPTION_TYPE(9),
    EVENT_TYPE(10);

    private final int mValue;

    MessageType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Scans the ten constants; a value such as 0 or 11 yields null, so callers must check the
     * result.
     */
    public static MessageType getMessageType(int value) {
        for (MessageType type : values()) {
            if (type.mValue == value)
                return type;
        }
        return null;
    }
}
