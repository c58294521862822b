/*
 * Ties each numeric setting id to the response class that parses it. Each request class passes an
 * entry's id to SettingsRequest. For an incoming frame, resolveSettingsResponse reads the message
 * id, finds the entry by a linear search and runs that entry's stored constructor. The ids are
 * distinct, running from 0x0A01 to 0x0A14 plus the legacy 0x0100 to 0x0103.
 */
package com.jalbebex.edc.library.protocol.setting;

import com.jalbebex.edc.library.protocol.IncomingMessage;
import com.jalbebex.edc.library.protocol.SettingsResponse;

import java.util.function.BiFunction;

public enum SettingEnum {
    FIRMWARE_VERSION_STRING(0x0A01, FirmwareVersionStringResponse::new),
    HARDWARE_COMPATIBILITY_STRING(0x0A02, HardwareCompatibilityStringResponse::new),
    VOICE_PROMPT_VERSION_STRING(0x0A03, VoicePromptVersionStringResponse::new),
    VOICE_PROMPT_COMPATIBILITY_STRING(0x0A04, VoicePromptCompatibilityStringResponse::new),
    PRODUCT_NAME(0x0A05, ProductNameResponse::new),
    DEVICE_PID(0x0A06, DevicePIDResponse::new),
    TATTOO_SERIAL_NUMBER(0x0A07, TattooSerialNumberResponse::new),
    TATTOO_BUILD_CODE(0x0A08, TattooBuildCodeResponse::new),
    GET_COLOR_CODE(0x0A09, GetColorCodeResponse::new),
    ACTIVE_BOOT_MODE(0x0A0A, ActiveBootModeResponse::new),
    SPOKEN_LANGUAGE(0x0A0B, SpokenLanguageResponse::new),
    GET_OWN_BD_ADDRESS(0x0A0C, GetOwnBDAddressResponse::new),
    BATTERY_INFO(0x0A0D, BatteryInfoResponse::new),
    BANDWIDTHS(0x0A0E, BandwidthsResponse::new),
    GET_PAIRED_DEVICE_LIST(0x0A0F, GetPairedDeviceListResponse::new),
    GET_PAIRED_DEVICE_INFO(0x0A10, GetPairedDeviceInfoResponse::new),
    GET_NUMBER_OF_STATISTICS(0x0A11, GetNumberOfStatisticsResponse::new),
    GET_STATISTICS_DATA(0x0A12, GetStatisticsDataResponse::new),
    GET_NUMBER_OF_EVENTS(0x0A13, GetNumberOfEventsResponse::new),
    GET_EVENT_STRING(0x0A14, GetEventStringResponse::new),
    LEGACY_FIRMWARE_VERSION(0x0100, LegacyFirmwareVersionSettingResponse::new),
    LEGACY_HARDWARE_COMPATIBILITY_VERSION(0x0101, LegacyHardwareCompatibilityResponse::new),
    LEGACY_GET_SERIAL_NUMBER(0x0102, LegacyGetSerialNumberResponse::new),
    LEGACY_GET_BATTERY_LEVEL(0x0103, LegacyGetBatteryLevelResponse::new);

    /**
     * The setting id that requests send and that is matched against a frame's message id.
     */
    public final int id;
    /**
     * A response constructor reference taking the offset and the whole frame.
     */
    private final BiFunction<Integer, byte[], SettingsResponse> mFactory;

    SettingEnum(int id, BiFunction<Integer, byte[], SettingsResponse> factory) {
        this.id = id;
        mFactory = factory;
    }

    /**
     * Scans every entry in order; the first match wins, and an id with no entry, such as 0x0A15,
     * gives null.
     */
    public static SettingEnum getSettingEnumById(int id) {
        for (SettingEnum setting : values()) {
            if (setting.id == id)
                return setting;
        }
        return null;
    }

    /** Builds the response class for a success frame's setting id, null for an unknown id. */
    public static SettingsResponse resolveSettingsResponse(byte[] frame) {
        // The frame is read at offset 0 only to get its message id; for example, 0x0A06 selects
        // DEVICE_PID.
        SettingEnum setting = getSettingEnumById(new IncomingMessage(0, frame).getMessageId());
        // The chosen constructor parses the same frame again from offset 0; an unknown id returns
        // null without any parsing.
        return setting == null ? null : setting.mFactory.apply(0, frame);
    }
}
