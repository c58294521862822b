package com.jalbebex.edc.library.protocol.command;

/** Only its interface types are used (the index into BANDWIDTHS and SET_AUDIO_BANDWIDTH's interface). */
public class SetDefaultOutboundInterfaceCommand {

    public enum InterfaceType {
        InterfaceMobile(2);

        private final int mValue;

        InterfaceType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
