/*
 * Holds what the app knows about one headset: its Bluetooth device, metadata, language and voice
 * prompt version, firmware and hardware compatibility strings, colour, product name, talk time,
 * charger state, own address, serial number and paired devices. Instances come only from the
 * nested Builder. After that, talk time, the charger and HD audio flags and the paired list can
 * still change. Two methods reach into the firmware side: they find the bundled firmware for the
 * hardware string through FirmwareUpdateService and read its version through FirmwareProvider, to
 * tell whether an update is newer.
 */
package com.jalbebex.edc.library;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.jalbebex.edc.library.protocol.negotiation.MetaDataIncomingMessage;
import com.jalbebex.edc.library.protocol.setting.GetPairedDeviceListResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A connected headset as read by {@link JalbebexService}.
 */
public class BladerunnerDevice {

    private BluetoothDevice mBluetoothDevice;
    private MetaDataIncomingMessage mMetaData;
    /**
     * Boxed, so null means the headset's spoken language was never set.
     */
    private Integer mSpokenLanguage;
    /**
     * Kept as the headset reports it, "language:version" such as "us_en:0226"; getLanguageCode
     * takes the part before the colon.
     */
    private String mVoicePromptVersion;
    private String mVoicePromptCompatibilityString;
    private int mActiveBootMode;
    private int mPid;
    /**
     * Starts empty and is replaced by whatever list the builder gets, shared by reference;
     * removeDeletedPairedDevice edits it in place.
     */
    private ArrayList<PairedDevice> mPairedDevices = new ArrayList<PairedDevice>();
    private String mFirmwareVersion;
    /**
     * Hardware compatibility string; it selects the bundled firmware in getLatestFirmwareVersion.
     */
    private String mCompatibilityString;
    private String mColorCode;
    private int mMinutesTalkTime;
    private Boolean mMinutesTalkTimeIsHighEstimate;
    private boolean mHDAudioEnabled;
    private boolean mChargerConnected;
    private String mProductName;
    private byte[] mOwnBDAddress;
    /**
     * Raw serial bytes; getSerialNumber turns them into text and drops the NUL padding.
     */
    private byte[] mSerialNumber;
    private String mBuildCode;

    private BladerunnerDevice() {
    }

    /**
     * The language code of a voice prompt version such as "us_en:0226", or null.
     */
    public static String getLanguageCode(String voicePromptVersion) {
        // Example: "us_en:0226" gives "us_en"; a string without ':' comes back whole, and null
        // gives null.
        return voicePromptVersion == null ? null : voicePromptVersion.split(":")[0];
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public String getHardwareCompatibility() {
        return mCompatibilityString;
    }

    public String getVoicePromptVersion() {
        return mVoicePromptVersion;
    }

    public Integer getSpokenLanguage() {
        return mSpokenLanguage;
    }

    public String getSerialNumber() {
        // Decodes with the platform default charset and removes every NUL character, so the zero
        // padding of a fixed-size field does not reach the returned text.
        return mSerialNumber == null ? null : new String(mSerialNumber).replace("\0", "");
    }

    public String getBuildCode() {
        return mBuildCode;
    }

    public String getColorCode() {
        return mColorCode;
    }

    public String getProductName() {
        return mProductName;
    }

    public int getMinutesTalkTime() {
        return mMinutesTalkTime;
    }

    public Boolean isMinutesTalkTimeIsHighEstimate() {
        return mMinutesTalkTimeIsHighEstimate;
    }

    public ArrayList<PairedDevice> getPairedDevices() {
        // The live list, not a copy: callers see later removals, and changes they make alter this
        // device.
        return mPairedDevices;
    }

    public byte[] getOwnBDAddress() {
        return mOwnBDAddress;
    }

    public byte[] getOwnDBAddressInBytes() {
        return mOwnBDAddress;
    }

    public void setMinutesTalkTime(int minutesTalkTime) {
        mMinutesTalkTime = minutesTalkTime;
    }

    public void setMinutesTalkTimeIsHighEstimate(boolean highEstimate) {
        mMinutesTalkTimeIsHighEstimate = highEstimate;
    }

    public void setChargerConnected(boolean chargerConnected) {
        mChargerConnected = chargerConnected;
    }

    public void setHDAudioEnabled(boolean enabled) {
        mHDAudioEnabled = enabled;
    }

    /**
     * Drops the paired devices whose address the headset's new list lacks.
     */
    public void removeDeletedPairedDevice(GetPairedDeviceListResponse response) {
        // The response's device list holds addresses packed back to back, six bytes each, so entry
        // i is bytes i*6 to i*6+6. With two devices the slices are 0-6 and 6-12.
        byte[] list = response.getDeviceList();
        Iterator<PairedDevice> it = mPairedDevices.iterator();
        while (it.hasNext()) {
            byte[] address = it.next().getAddress();
            boolean listed = false;
            for (int i = 0; i < response.getNumberOfPairedDevices(); i++) {
                // Every entry is compared even after a match; the result only says whether the
                // address appears at all.
                listed |= Arrays.equals(address, Arrays.copyOfRange(list, i * 6, i * 6 + 6));
            }
            if (!listed) {
                // Removing through the iterator edits the list during the walk without the
                // ConcurrentModificationException that a direct remove would cause.
                it.remove();
            }
        }
    }

    /**
     * The version of the firmware bundled for this headset's hardware, or null if there is none.
     */
    public String getLatestFirmwareVersion(Context context) {
        // A null or unknown compatibility string finds no firmware, so the method returns null.
        FirmwareUpdateService.FIRMWARE firmware = FirmwareUpdateService.getFirmware(mCompatibilityString);
        if (firmware == null) {
            return null;
        }
        FirmwareProvider firmwareProvider = new FirmwareProvider(context, firmware.llResId, firmware.ulResId);
        // Each call reads both firmware resources in full just to parse the upper layer's version
        // header.
        firmwareProvider.initialize();
        return firmwareProvider.getFirmwareVersionNumber();
    }

    /**
     * True when the bundled firmware's version, the part after ':', is newer than the headset's.
     */
    public boolean canFirmwareBeUpdated(Context context) {
        String latest = getLatestFirmwareVersion(context);
        // Compares only the second ':'-separated part of each version, as strings. A bundled
        // "x:0031" against a headset's "x:0030" is newer, since "0031".compareTo("0030") > 0. A
        // headset with no firmware version counts as updatable whenever firmware is bundled.
        return latest != null && (mFirmwareVersion == null
                || latest.split(":")[1].compareTo(mFirmwareVersion.split(":")[1]) > 0);
    }

    /**
     * Fills a single device as it goes; every setter writes straight into it and returns the
     * builder for chaining.
     */
    public static class Builder {
        private final BladerunnerDevice mDevice = new BladerunnerDevice();

        public Builder setBluetoothDevice(BluetoothDevice device) {
            mDevice.mBluetoothDevice = device;
            return this;
        }

        public Builder setMetaData(MetaDataIncomingMessage metaData) {
            mDevice.mMetaData = metaData;
            return this;
        }

        public Builder setSpokenLanguage(Integer spokenLanguage) {
            mDevice.mSpokenLanguage = spokenLanguage;
            return this;
        }

        public Builder setVoicePromptVersion(String voicePromptVersion) {
            mDevice.mVoicePromptVersion = voicePromptVersion;
            return this;
        }

        public Builder setVoicePromptCompatibilityString(String voicePromptCompatibility) {
            mDevice.mVoicePromptCompatibilityString = voicePromptCompatibility;
            return this;
        }

        public Builder setActiveBootMode(int activeBootMode) {
            mDevice.mActiveBootMode = activeBootMode;
            return this;
        }

        public Builder setPid(int pid) {
            mDevice.mPid = pid;
            return this;
        }

        public Builder setPairedDevices(ArrayList<PairedDevice> pairedDevices) {
            mDevice.mPairedDevices = pairedDevices;
            return this;
        }

        public Builder setFirmwareVersion(String firmwareVersion) {
            mDevice.mFirmwareVersion = firmwareVersion;
            return this;
        }

        public Builder setCompatibilityString(String compatibilityString) {
            mDevice.mCompatibilityString = compatibilityString;
            return this;
        }

        public Builder setColorCode(String colorCode) {
            mDevice.mColorCode = colorCode;
            return this;
        }

        public Builder setMinutesTalkTime(int minutesTalkTime) {
            mDevice.mMinutesTalkTime = minutesTalkTime;
            return this;
        }

        public Builder setHDAudioIsEnabled(boolean enabled) {
            mDevice.mHDAudioEnabled = enabled;
            return this;
        }

        public Builder setProductName(String productName) {
            mDevice.mProductName = productName;
            return this;
        }

        public Builder setOwnBDAddress(byte[] ownBDAddress) {
            mDevice.mOwnBDAddress = ownBDAddress;
            return this;
        }

        public Builder setSerialNumber(byte[] serialNumber) {
            mDevice.mSerialNumber = serialNumber;
            return this;
        }

        public Builder setBuildCode(String buildCode) {
            mDevice.mBuildCode = buildCode;
            return this;
        }

        public BladerunnerDevice build() {
            // Returns the builder's own instance, not a copy, so setters called on the same
            // builder afterwards still change the built device.
            return mDevice;
        }
    }

    /**
     * A device the headset is paired with; the address is kept as the headset sends it.
     */
    public static class PairedDevice {
        /**
         * Kept as given; getAddress returns this same array, which removeDeletedPairedDevice
         * compares with Arrays.equals against six-byte entries.
         */
        private final String mName;
        private final byte[] mAddress;
        private final long mClassType;

        public PairedDevice(String name, byte[] address, long classType) {
            mName = name;
            mAddress = address;
            mClassType = classType;
        }

        public String getName() {
            return mName;
        }

        public byte[] getAddress() {
            return mAddress;
        }

        public long getClassType() {
            return mClassType;
        }

        @Override
        public String toString() {
            // Returns the name alone, so anything that prints a PairedDevice through toString
            // shows its name; a null name gives null.
            return mName;
        }
    }
}
