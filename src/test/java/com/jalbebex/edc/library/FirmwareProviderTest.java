/*
 * Checks under Robolectric that FirmwareProvider reads the version and hardware strings from the
 * PLD005_002 firmware resources, and the voice prompt compatibility string once the de_de prompt
 * resource is loaded.
 */
package com.jalbebex.edc.library;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FirmwareProviderTest {

    @Test
    public void readsBundledHeaders() {
        Context context = RuntimeEnvironment.getApplication();
        FirmwareUpdateService.FIRMWARE firmware = FirmwareUpdateService.getFirmware("PLD005_002");
        FirmwareProvider provider = new FirmwareProvider(context, firmware.llResId, firmware.ulResId);
        provider.initialize();
        assertEquals("PLD005_002:0300", provider.getFirmwareVersionNumber());
        assertEquals("PLD005_002", provider.getHardwareCompatibilityString());
        // LANGUAGE_MAP is looked up first by hardware string, then by locale code. The voice
        // prompt string is read only after loadVoicePrompt and initializeVoicePromptLayer, in that
        // order.
        provider.loadVoicePrompt(context, FirmwareUpdateService.LANGUAGE_MAP.get("PLD005_002").get("de_de"));
        provider.initializeVoicePromptLayer();
        assertEquals("VP005_002", provider.getVoicePromptCompatibilityString());
    }
}
