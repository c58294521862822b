/*
 * Opens MainActivity with " fragment" set to 1 and waits for HeadsetSettingsFragment. It checks
 * the HD voice switch, the update banner against the up-to-date label, the battery rules on the
 * language setting, and that taps open nothing once the headset has dropped. The phone battery
 * comes from a sticky ACTION_BATTERY_CHANGED broadcast and the headset battery from mHeadset.
 */
package com.jalbebex.connectivityswitcher.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.Switch;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.AppTestCase;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.activities.HeadsetConnectionsActivity;
import com.jalbebex.connectivityswitcher.activities.MainActivity;
import com.jalbebex.connectivityswitcher.activities.UpdateActivity;
import com.jalbebex.edc.library.Jalbebex;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class HeadsetSettingsFragmentTest extends AppTestCase {

    private MainActivity mMain;

    private void openSettings() throws Exception {
        mMain = Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class).putExtra(" fragment", 1)).setup().get();
        connectHeadset();
        waitUntil(() -> mMain.getFragmentManager().findFragmentById(R.id.container) instanceof HeadsetSettingsFragment);
    }

    /**
     * Sends the sticky broadcast that later battery reads see; level over scale gives the
     * fraction, so 50 of 100 is 50% and 99 of 1000 is 9.9%.
     */
    private void phoneBattery(int level, int scale) {
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    /**
     * Returns "update" when the tap started UpdateActivity with a languageUpdate extra; otherwise
     * it dismisses the latest dialog and returns its content text. One call therefore covers both
     * the update path and the refusal dialogs.
     */
    private String clickLanguage() {
        mMain.findViewById(R.id.setting_language).performClick();
        Intent started = shadowOf(mMain).getNextStartedActivity();
        if (started != null) {
            assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.hasExtra("languageUpdate"));
            return "update";
        }
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return dialog.getContentView().getText().toString();
    }

    @Test
    public void offersTheUpdateTheLanguageUpdateAndTheConnections() throws Exception {
        // With mHeadset.bandwidth(2, 2) the test expects the HD voice switch to end up checked,
        // the update banner shown and the up-to-date label hidden.
        mHeadset.bandwidth(2, 2);
        phoneBattery(50, 100);
        openSettings();
        waitUntil(() -> ((Switch) mMain.findViewById(R.id.setting_hd_voice_switch)).isChecked());
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.setting_firmware_update_banner).getVisibility());
        assertEquals(View.GONE, mMain.findViewById(R.id.setting_firmware_update_up_to_date).getVisibility());

        assertEquals("update", clickLanguage());
        mMain.findViewById(R.id.setting_forget_connections).performClick();
        assertEquals(HeadsetConnectionsActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerHeadsetIsUpToDateAndTheBatteryGates() throws Exception {
        // Firmware 0412 is newer than the bundled 0300, so no update is offered; the third battery
        // argument is the talk time in minutes, here 60.
        mHeadset.firmware("PLD005_002:0412").battery(3, 1, 60, false, false);
        phoneBattery(99, 1000);
        openSettings();
        assertEquals(View.GONE, mMain.findViewById(R.id.setting_firmware_update_banner).getVisibility());
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.setting_firmware_update_up_to_date).getVisibility());

        // A 9.9% phone is refused first. At 10% the phone passes, but the headset's 60 minutes of
        // talk time is refused, and 61 minutes passes.
        assertEquals(mMain.getString(R.string.phone_battery_too_low), clickLanguage());
        phoneBattery(10, 100);
        assertEquals(mMain.getString(R.string.headset_battery_too_low), clickLanguage());
        // sendBatteryStatus pushes the new talk time, and waiting on the library's connected
        // device makes sure the app has it before the next tap.
        mHeadset.battery(3, 1, 61, false, false).sendBatteryStatus();
        waitUntil(() -> Jalbebex.getInstance(mApp).getConnectedDevice().getMinutesTalkTime() == 61);
        assertEquals("update", clickLanguage());
    }

    @Test
    public void aTapRightAfterTheHeadsetDroppedOpensNothing() throws Exception {
        phoneBattery(50, 100);
        openSettings();
        mHeadset.dropLink();
        // The library lets go of the headset at once; the screens hear of it on the main looper
        for (int i = 0; i < 500 && Jalbebex.getInstance(mApp).getConnectedDevice() != null; i++) {
            // Polls for at most 500 rounds of 20 ms, about 10 seconds, until the library reports
            // no connected device.
            Thread.sleep(20);
        }
        // Both taps come before the main looper has run, while the screens have not yet heard of
        // the drop; neither may start an activity or show a dialog.
        mMain.findViewById(R.id.setting_language).performClick();
        mMain.findViewById(R.id.setting_firmware_update_banner).performClick();
        assertNull(shadowOf(mMain).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
