/*
 * Checks BladerunnerDevice on three points: pruning paired devices against a paired device list
 * response, taking the language code from a voice prompt version, and comparing firmware with the
 * latest bundled version for the device's compatibility string.
 */
package com.jalbebex.edc.library;

import android.content.Context;

import com.jalbebex.edc.library.protocol.setting.GetPairedDeviceListResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BladerunnerDeviceTest {

    private static BladerunnerDevice device(String hardware, String firmware) {
        return new BladerunnerDevice.Builder().setCompatibilityString(hardware).setFirmwareVersion(firmware).build();
    }

    @Test
    public void removeDeletedPairedDevice() {
        ArrayList<BladerunnerDevice.PairedDevice> paired = new ArrayList<>();
        for (String name : new String[]{"a", "b", "c"}) {
            // Each address starts with its name's letter as the first byte followed by 2 to 6, so
            // the addresses differ only in that first byte.
            paired.add(new BladerunnerDevice.PairedDevice(name, new byte[]{(byte) name.charAt(0), 2, 3, 4, 5, 6}, 0));
        }
        BladerunnerDevice device = new BladerunnerDevice.Builder().setPairedDevices(paired).build();
        // GET_PAIRED_DEVICE_LIST answer listing "c" and an address the device lacks
        byte[] frame = {0, 19, 0, 0, 0, 5, 0x0A, 0x0F, 2, 'c', 2, 3, 4, 5, 6, 'x', 2, 3, 4, 5, 6};
        device.removeDeletedPairedDevice(new GetPairedDeviceListResponse(0, frame));
        // Only c remains: a and b are absent from the response, and the extra address in the
        // response adds nothing.
        assertEquals("[c]", device.getPairedDevices().toString());
    }

    @Test
    public void languageCode() {
        // The code is the part before the colon, and null gives null.
        assertEquals("us_en", BladerunnerDevice.getLanguageCode("us_en:0226"));
        assertNull(BladerunnerDevice.getLanguageCode(null));
    }

    @Test
    public void latestFirmwareFromBundledFiles() {
        Context context = RuntimeEnvironment.getApplication();
        BladerunnerDevice old = device("PLD005_002", "PLD005_002:0226");
        // The bundled firmware for PLD005_002 is 0300, so 0226 can update while 0300 and the newer
        // 0412 cannot; a compatibility string with no bundled file gives null and no update.
        assertEquals("PLD005_002:0300", old.getLatestFirmwareVersion(context));
        assertTrue(old.canFirmwareBeUpdated(context));
        assertFalse(device("PLD005_002", "PLD005_002:0300").canFirmwareBeUpdated(context));
        assertFalse(device("PLD005_002", "PLD005_002:0412").canFirmwareBeUpdated(context));
        assertNull(device("PLD007_002", "PLD007_002:0100").getLatestFirmwareVersion(context));
        assertFalse(device("PLD007_002", "PLD007_002:0100").canFirmwareBeUpdated(context));
    }
}
