/*
 * Builds a type-7 CONNECT_DEVICE frame whose payload is only the address bytes. The address must
 * be set before toByteArray, which writes it through writePayload.
 */
package com.jalbebex.edc.library.protocol.command;

import com.jalbebex.edc.library.protocol.MessageType;
import com.jalbebex.edc.library.protocol.OutgoingMessage;

import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectDeviceCommand extends OutgoingMessage {
    private byte[] mBDAddress;

    public ConnectDeviceCommand() {
        super(MessageType.PERFORM_COMMAND_TYPE, CommandEnum.CONNECT_DEVICE.id);
    }

    /** The 6 address bytes in wire order. */
    public void setBDAddress(byte[] bdAddress) {
        mBDAddress = bdAddress;
    }

    @Override
    protected void writePayload(DataOutputStream out) throws IOException {
        // The bytes are written as given, with no length prefix, so a 6-byte address yields a
        // 14-byte frame with length field 12.
        out.write(mBDAddress);
    }
}
