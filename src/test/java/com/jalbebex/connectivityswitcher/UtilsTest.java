/*
 * Robolectric tests of static helpers. They cover parsing a language from a voice prompt version
 * string, filtering bonded Bluetooth devices down to the capable ones by their advertised service
 * UUIDs, and choosing a product name to display. Bluetooth state comes from Robolectric shadows of
 * the default adapter and its remote devices.
 */
package com.jalbebex.connectivityswitcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;

import com.jalbebex.edc.library.BladerunnerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void languageFromVoicePromptVersion() {
        // Only the part before the colon counts and case is folded, so "UK_EN:0300" gives "uk_en".
        // An unknown code or a null input gives null rather than an exception.
        assertEquals("de_de", Utils.getLanguageFromVoicePromptVersion("de_de:0300").iso);
        assertEquals("uk_en", Utils.getLanguageFromVoicePromptVersion("UK_EN:0300").iso);
        assertNull(Utils.getLanguageFromVoicePromptVersion("xx_yy:0300"));
        assertNull(Utils.getLanguageFromVoicePromptVersion(null));
    }

    @Test
    public void capableDevicesOfferFitOrLegacyService() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // FIT, legacy, another service, none
        String[] uuids = {"94972387-294e-4d62-97b5-2668aa35f618", "000080F0-0000-1000-8000-00805f9b34fb", "0000110B-0000-1000-8000-00805f9b34fb", null};
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (int i = 0; i < uuids.length; i++) {
            // Addresses run from 00:00:00:00:00:00 to 00:00:00:00:00:03, one per UUID slot. The
            // null slot leaves its device with no UUIDs at all.
            BluetoothDevice device = adapter.getRemoteDevice("00:00:00:00:00:0" + i);
            if (uuids[i] != null) {
                shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString(uuids[i])});
            }
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        // Only the first two devices pass, so a device is kept for either of those two UUIDs and
        // dropped for any other UUID or for none.
        assertEquals(Set.of("00:00:00:00:00:00", "00:00:00:00:00:01"),
                Utils.getCapableDevices().stream().map(BluetoothDevice::getAddress).collect(Collectors.toSet()));
    }

    @Test
    public void productName() {
        Context context = RuntimeEnvironment.getApplication();
        BladerunnerDevice.Builder builder = new BladerunnerDevice.Builder();
        // A device built without a product name falls back to the default_device_name string.
        assertEquals(context.getString(R.string.default_device_name), ProductUtilities.getProductName(context, builder.build()));
        assertEquals("Voyager", ProductUtilities.getProductName(context, builder.setProductName("Voyager").build()));
    }
}
