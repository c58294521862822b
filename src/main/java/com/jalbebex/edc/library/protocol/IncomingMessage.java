package com.jalbebex.edc.library.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** A received frame: reads the 8-byte header at offset, then the payload piece by piece (big-endian). */
public class IncomingMessage {
    private final ByteBuffer mBuffer;
    private final int mMessageId;

    public IncomingMessage(int offset, byte[] message) {
        mBuffer = ByteBuffer.wrap(message);
        mBuffer.position(offset);
        mBuffer.getShort(); // length
        mBuffer.getInt(); // 3 reserved bytes and the type
        mMessageId = readU16();
    }

    public int getMessageId() {
        return mMessageId;
    }

    public int readU8() {
        return mBuffer.get() & 0xFF;
    }

    public int readU16() {
        return mBuffer.getShort() & 0xFFFF;
    }

    public long readU32() {
        return mBuffer.getInt() & 0xFFFFFFFFL;
    }

    public byte[] readBytes(int count) {
        byte[] bytes = new byte[count];
        mBuffer.get(bytes);
        return bytes;
    }

    /** u16 byte count + UTF-8 bytes, as on the wire. */
    public byte[] readText() {
        return readBytes(readU16());
    }

    public String readString() {
        return new String(readText(), StandardCharsets.UTF_8);
    }

    /** 6 bytes in wire order (last pair of the text form first). */
    public byte[] readAddress() {
        return readBytes(6);
    }
}
