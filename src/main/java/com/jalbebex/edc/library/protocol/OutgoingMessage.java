package com.jalbebex.edc.library.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** A frame the phone sends: length, 3 reserved bytes, type, id, then the payload (big-endian). */
public class OutgoingMessage {
    private final MessageType mType;
    private final int mId;

    public OutgoingMessage(MessageType type, int id) {
        mType = type;
        mId = id;
    }

    /** Subclasses write their payload here; the default has none. */
    protected void writePayload(DataOutputStream out) throws IOException {
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(0);
            out.write(new byte[3]);
            out.writeByte(mType.getValue());
            out.writeShort(mId);
            writePayload(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] frame = bytes.toByteArray();
        frame[0] = (byte) ((frame.length - 2) >> 8);
        frame[1] = (byte) (frame.length - 2);
        return frame;
    }
}
