/*
 * Builds a type-7 SET_AUDIO_BANDWIDTH frame with a two-byte payload, the interface type then the
 * bandwidth value. Both are set before toByteArray and stay 0 if never set.
 */
package com.jalbebex.edc.library.protocol.command;

import com.jalbebex.edc.library.protocol.MessageType;
import com.jalbebex.edc.library.protocol.OutgoingMessage;

import java.io.DataOutputStream;
import java.io.IOException;

public class SetAudioBandwidthCommand extends OutgoingMessage {
    private int mInterfaceType;
    private int mBandwidth;

    /**
     * Wire values for the bandwidth byte: 1 is narrowband, 2 is wideband.
     */
    public enum Bandwidth {
        BandwidthNarrowband(1),
        BandwidthWideband(2);

        private final int mValue;

        Bandwidth(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public SetAudioBandwidthCommand() {
        super(MessageType.PERFORM_COMMAND_TYPE, CommandEnum.SET_AUDIO_BANDWIDTH.id);
    }

    public void setBandwidth(int bandwidth) {
        mBandwidth = bandwidth;
    }

    public void setInterfaceType(int interfaceType) {
        mInterfaceType = interfaceType;
    }

    @Override
    protected void writePayload(DataOutputStream out) throws IOException {
        // writeByte keeps only the low 8 bits, so a value of 256 would be sent as 0.
        out.writeByte(mInterfaceType);
        out.writeByte(mBandwidth);
    }
}
