/*
 * Checks the byte layout of the headset protocol. It covers outgoing frames built by request and
 * command classes, and the parsing of setting responses, events, exceptions, command results,
 * message types and metadata. hex turns a hex string into bytes, and frame wraps a payload in a
 * header of length, three zero bytes, type and message id, so each case only states type, id and
 * payload. Type numbers follow MessageType's order starting at 1; for example, 4 is a setting
 * request, 5 a setting success, 7 a command and 10 an event.
 */
package com.jalbebex.edc.library.protocol;

import com.jalbebex.edc.library.protocol.command.*;
import com.jalbebex.edc.library.protocol.event.*;
import com.jalbebex.edc.library.protocol.exception.ExceptionEnum;
import com.jalbebex.edc.library.protocol.negotiation.*;
import com.jalbebex.edc.library.protocol.setting.*;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.util.Arrays;

import static org.junit.Assert.*;

public class ProtocolTest {
    private static final String A = "FFEEDDCCBBAA"; // AA:BB:CC:DD:EE:FF on the wire

    private static byte[] hex(String s) {
        // The leading "1" keeps leading zero bytes that BigInteger would drop, and copying from
        // index 1 cuts off the 01 byte it adds. For example, "00FF" becomes 0x100FF, bytes 01 00
        // FF, which gives 00 FF.
        return Arrays.copyOfRange(new BigInteger("1" + s, 16).toByteArray(), 1, s.length() / 2 + 1);
    }

    /** u16 length, 0 0 0, type, u16 id, payload (hex). */
    private static byte[] frame(int type, int id, String payload) {
        // The length counts every byte after the length field itself. For payload "8102" (2 bytes)
        // it is 2 + 6 = 8, which gives 0008 000000 04 0A12 8102 for type 4 and id 0x0A12.
        return hex(String.format("%04X000000%02X%04X", payload.length() / 2 + 6, type, id) + payload);
    }

    private static void out(int type, int id, String payload, OutgoingMessage message) {
        assertArrayEquals(frame(type, id, payload), message.toByteArray());
    }

    @SuppressWarnings("unchecked")
    private static <T> T setting(int id, String payload) {
        // Responses are always parsed from type-5 frames here. The unchecked cast lets each test
        // assign the result to the class it expects, and a mismatch fails there with a
        // ClassCastException.
        return (T) SettingEnum.resolveSettingsResponse(frame(5, id, payload));
    }

    @Test
    public void outgoingFrames() {
        assertArrayEquals(hex("0006000000010001"), new ProtocolVersionOutgoingMessage().toByteArray());
        GetPairedDeviceInfoRequest info = new GetPairedDeviceInfoRequest();
        info.setBDAddress(hex(A));
        out(4, 0x0A10, A, info);
        out(4, 0x0A12, "8102", new GetStatisticsDataRequest().setStatisticsIndex(0x8102));
        out(4, 0x0A14, "0304", new GetEventStringRequest().setEventSequenceNumber(0x0304));
        SetAudioBandwidthCommand bandwidth = new SetAudioBandwidthCommand();
        bandwidth.setInterfaceType(2);
        bandwidth.setBandwidth(1);
        out(7, 0x0B01, "0201", bandwidth);
        DeletePairedDeviceCommand delete = new DeletePairedDeviceCommand();
        ConnectDeviceCommand connect = new ConnectDeviceCommand();
        DisconnectDeviceCommand disconnect = new DisconnectDeviceCommand();
        delete.setBDAddress(hex(A));
        connect.setBDAddress(hex(A));
        disconnect.setBDAddress(hex(A));
        out(7, 0x0B02, A, delete);
        out(7, 0x0B03, A, connect);
        out(7, 0x0B04, A, disconnect);
        // Part is one byte and size four bytes, big-endian. 0x80000201 is negative as an int but
        // is written byte for byte as 80000201.
        out(7, 0x0B10, "0280000201", new UpgradeStartCommand().setPart(2).setSize(0x80000201));
        // The offset takes four big-endian bytes (512 gives 00000200), and the data bytes 09 08
        // follow with no length field.
        out(7, 0x0B11, "000002000908", new UpgradeDataCommand().setOffset(512).setData(new byte[]{9, 8}));
        out(7, 0x0B12, "03", new UpgradeCommitCommand().setPart(3));
    }

    @Test
    public void settingResponses() {
        // 0005 gives the string's byte count, so exactly those five bytes come back, NULs
        // included, and the trailing 55 is left out.
        FirmwareVersionStringResponse firmware = setting(0x0A01, "0005313A32000055"); // "1:2" + 2 NULs
        assertArrayEquals(hex("313A320000"), firmware.getFirmwareVersion());
        assertEquals(0x0A01, firmware.getType());
        // 0x82 comes back as 130, read unsigned, not as the signed byte -126.
        assertEquals(0x82, this.<ActiveBootModeResponse>setting(0x0A0A, "82").getActiveBootMode());
        // The PID 0x8001 is the buffer's last two bytes, read unsigned.
        assertEquals(0x8001, new DevicePIDResponse(3, hex("EEEEEE0008000000050A068001")).getPid());
        assertArrayEquals(hex(A), this.<GetOwnBDAddressResponse>setting(0x0A0C, A).getBdAddress());
        // Bytes 05 03 8010 01 00 give 5 levels, level 3, 0x8010 = 32784 minutes read unsigned,
        // charging true and high estimate false.
        BatteryInfoResponse battery = setting(0x0A0D, "050380100100");
        assertEquals("5 3 32784 true false", battery.getNumLevels() + " " + battery.getLevel() + " "
                + battery.getMinutesOfTalkTime() + " " + battery.getCharging() + " " + battery.getTalkTimeIsHighEstimate());
        // The first byte, 03, is the count, and one byte per bandwidth follows.
        assertArrayEquals(new int[]{1, 0, 2}, this.<BandwidthsResponse>setting(0x0A0E, "03010002").getBandwidths());
        // The count byte is 02 although three addresses follow, and the device list holds only the
        // first two, 12 bytes.
        GetPairedDeviceListResponse list = setting(0x0A0F, "02" + A + "112233445566" + A);
        assertEquals(2, list.getNumberOfPairedDevices());
        assertArrayEquals(hex(A + "112233445566"), list.getDeviceList());
        // After the address, 0000020C gives class of device 0x20C, then the two-byte length 0002,
        // then the name bytes.
        GetPairedDeviceInfoResponse info = setting(0x0A10, A + "0000020C00025063");
        assertEquals(0x20C, info.getClassOfDevice());
        assertEquals("Pc", info.getDeviceName());
        GetStatisticsDataResponse stat = setting(0x0A12, "000700016E80000001");
        assertEquals("n", stat.getNameString());
        // The four counter bytes 80000001 come back as the long 2147483649, not as a negative int.
        assertEquals(0x80000001L, stat.getCounterValue());
        GetEventStringResponse event = setting(0x0A14, "0007800200026576");
        // The event value 0x8002 is read unsigned and precedes the two-byte text length 0002.
        assertEquals(0x8002, event.getEventValue());
        assertEquals("ev", event.getEventString());
        // For legacy id 0x0100 the payload is a mode byte 02, then the two-byte length 0001, then
        // the version text.
        LegacyFirmwareVersionSettingResponse legacy = setting(0x0100, "02000139");
        assertEquals(2, legacy.getDeviceMode());
        assertEquals("9", legacy.getFirmwareVersion());
        // A setting id with no response class gives null rather than throwing.
        assertNull(setting(0x0A7F, "00"));
    }

    @Test
    public void eventsExceptionsAndCommandResults() {
        BatteryStatusChangedEvent battery = (BatteryStatusChangedEvent) EventEnum.resolveEvent(frame(10, 0x0C01, "0504005A0001"));
        assertEquals(0x0C01, battery.getType());
        // The 90 minutes come from bytes 005A, the third and fourth of the payload.
        assertEquals(90, battery.getMinutesOfTalkTime());
        assertTrue(EventEnum.resolveEvent(frame(10, 0x0C02, "")) instanceof ChargerConnectedEvent);
        // Payload 0228 gives part 2 and percent 0x28 = 40.
        UpgradeProgressEvent progress = (UpgradeProgressEvent) EventEnum.resolveEvent(frame(10, 0x0C10, "0228"));
        assertEquals(2, progress.getPart());
        assertEquals(40, progress.getPercent());
        assertNull(EventEnum.resolveEvent(frame(10, 0x0C7F, "")));
        // In a type-9 frame, the header id names the command that failed, and the payload carries
        // the exception code.
        BladeRunnerException e = ExceptionEnum.resolveException(frame(9, 0x0B02, "0D03"));
        assertEquals(0x0B02, e.getBladeRunnerMessageId());
        assertEquals(0x0D03, e.getExceptionCode());
        assertNull(ExceptionEnum.resolveException(frame(6, 0x0A01, "0D7F")));
        assertEquals(0x0B03, CommandEnum.resolve(frame(8, 0x0B03, "")).getBladeRunnerMessageId());
    }

    @Test
    public void messageTypesAndMetadata() {
        String[] names = ("HOST_PROTOCOL_VERSION DEVICE_PROTOCOL_VERSION METADATA SETTING_REQUEST SETTING_RESULT_SUCCESS SETTING_RESULT_EXCEPTION"
                + " PERFORM_COMMAND PERFORM_COMMAND_RESULT_SUCCESS PERFORM_COMMAND_RESULT_EXCEPTION EVENT").split(" ");
        for (int i = 0; i < names.length; i++) {
            // Type numbers are 1-based positions in this list, so 0 and 11 fall outside it and
            // give null.
            assertEquals(names[i] + "_TYPE", MessageType.getMessageType(i + 1).name());
        }
        assertNull(MessageType.getMessageType(0));
        assertNull(MessageType.getMessageType(11));
        // The header id is the internal id, read unsigned as 0x8123. The payload has a two-byte
        // count, then that many two-byte setting ids.
        MetaDataIncomingMessage meta = new MetaDataIncomingMessage(frame(3, 0x8123, "00020A010A0D"));
        assertEquals(0x8123, meta.getInternalId());
        assertEquals(Arrays.asList(0x0A01, 0x0A0D), meta.getSupportedSettings());
        try {
            // A count of 2 followed by only one id makes the parser read past the end, and it lets
            // the BufferUnderflowException through.
            new MetaDataIncomingMessage(frame(3, 1, "00020A01"));
            fail();
        } catch (BufferUnderflowException expected) {
        }
    }
}
