package com.jalbebex.edc.library.protocol.command;

/** Only its boot modes are used (the values ACTIVE_BOOT_MODE reports). */
public class SetBootModeCommand {

    public enum BootMode {
        NORMAL_MODE(0),
        WIRELESS_UPGRADE_MODE(2);

        private final int mValue;

        BootMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
