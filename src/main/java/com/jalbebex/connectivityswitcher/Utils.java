/*
 * Small helpers for the app: a null-or-empty string test, the list of bonded Bluetooth devices
 * that advertise one of the headset service UUIDs, and the lookup from a headset's voice prompt
 * version to a bundled language.
 */
package com.jalbebex.connectivityswitcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.jalbebex.connectivityswitcher.helpers.GeneralHelper;
import com.jalbebex.edc.library.BladerunnerDevice;
import com.jalbebex.edc.library.JalbebexService;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * The bonded devices that offer the FIT or the legacy headset service.
     */
    public static List<BluetoothDevice> getCapableDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            ParcelUuid[] uuids = device.getUuids();
            // Devices whose UUID list is null are left out.
            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    if (GeneralHelper.checkUuid(JalbebexService.FIT_SERVICE_UUID, uuid.getUuid()) ||
                            GeneralHelper.checkUuid(JalbebexService.LEGACY_SERVICE_UUID, uuid.getUuid())) {
                        devices.add(device);
                        // Stops at the first match, so a device listing both services is added
                        // once.
                        break;
                    }
                }
            }
        }
        return devices;
    }

    /**
     * The bundled language of a voice prompt version such as "us_en:0226", or null.
     */
    public static LanguageConst getLanguageFromVoicePromptVersion(String voicePromptVersion) {
        String languageCode = BladerunnerDevice.getLanguageCode(voicePromptVersion);
        for (LanguageConst language : Consts.VOICE_PROMPT_LANGUAGES) {
            // equalsIgnoreCase lets "UK_EN:0226" match uk_en. A null version gives a null code,
            // which matches nothing, so the method returns null, as it does for a language that is
            // not bundled.
            if (language.iso.equalsIgnoreCase(languageCode)) {
                return language;
            }
        }
        return null;
    }
}
