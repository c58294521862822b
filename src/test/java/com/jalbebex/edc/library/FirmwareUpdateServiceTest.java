/*
 * Runs firmware and voice prompt updates through Jalbebex against mHeadset, recording each status
 * and progress value that FirmwareUpdateService broadcasts locally. waitForEnd blocks until a
 * closing status arrives and the library has set up a new BladerunnerDevice. It then folds runs of
 * equal statuses into one entry, checks that progress rises inside each run, and clears both lists
 * for the next update. The tests compare these folded sequences for a full update, a voice-only
 * update, an abort, a dropped link and a mismatched voice prompt compatibility.
 */
package com.jalbebex.edc.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.jalbebex.connectivityswitcher.AppTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FirmwareUpdateServiceTest extends AppTestCase {

    /**
     * mStatuses and mProgress are parallel lists: index i of each comes from the same broadcast,
     * and -1 stands for a missing extra.
     */
    private final List<Integer> mStatuses = new ArrayList<>();
    private final List<Double> mProgress = new ArrayList<>();
    private Jalbebex mJalbebex;
    private BladerunnerDevice mDevice;
    /**
     * Holds the progress of the final broadcast, kept after waitForEnd clears the lists so tests
     * can see where an update stopped.
     */
    private double mLastProgress;

    /**
     * Call this before starting an update, because broadcasts sent before the receiver is
     * registered are not recorded. mDevice holds the device connected at this point, so waitForEnd
     * can wait for a different one.
     */
    private void connectAndRecord() throws Exception {
        connectHeadset();
        mJalbebex = Jalbebex.getInstance(mApp);
        mDevice = mJalbebex.getConnectedDevice();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mStatuses.add(intent.getIntExtra(FirmwareUpdateService.EXTRA_STATUS, -1));
                mProgress.add(intent.getDoubleExtra(FirmwareUpdateService.EXTRA_PROGRESS, -1));
            }
        }, FirmwareUpdateService.getIntentFilter());
    }

    /** Waits for the end and for the library to set the headset up again; gives the statuses, repeats folded. */
    private String waitForEnd() throws Exception {
        // In these tests, status 5 ends the successful runs, 7 ends the aborted one and 8 ends the
        // rest.
        waitUntil(() -> !mStatuses.isEmpty() && List.of(5, 7, 8).contains(mStatuses.get(mStatuses.size() - 1)));
        // The check compares object identity: the headset is set up again as a new
        // BladerunnerDevice, so waiting for an object other than mDevice keeps the versions from
        // being read off the old one.
        waitUntil(() -> mJalbebex.getConnectedDevice() != null && mJalbebex.getConnectedDevice() != mDevice);
        mDevice = mJalbebex.getConnectedDevice();
        StringBuilder folded = new StringBuilder();
        for (int i = 0; i < mStatuses.size(); i++) {
            int status = mStatuses.get(i);
            // A repeated status is another progress report for the same step, so progress must
            // strictly rise. For example, 3 at 0.2 followed by 3 at 0.5 folds into a single 3.
            if (i > 0 && status == mStatuses.get(i - 1)) {
                assertTrue(mProgress.get(i) > mProgress.get(i - 1));
            } else {
                // A step with status 2, 3, 4 or 9 must end at progress 1.0 before a new status
                // follows. The exception is status 8, where the step may stop early; for example,
                // in "4 8" the last 4 may be below 1.0.
                if (i > 0 && List.of(2, 3, 4, 9).contains(mStatuses.get(i - 1)) && status != 8) {
                    assertEquals(1.0, mProgress.get(i - 1), 0);
                }
                folded.append(' ').append(status);
            }
        }
        mLastProgress = mProgress.get(mProgress.size() - 1);
        mStatuses.clear();
        mProgress.clear();
        return folded.toString().trim();
    }

    @Test
    public void updatesFirmwareThenVoicePromptsAndTheHeadsetReportsTheNewVersions() throws Exception {
        connectAndRecord();
        JalbebexService.AvailableFirmware available = mJalbebex.getAvailableFirmware("PLD005");
        assertEquals("PLD005_002:0300 PLD005_002 VP005_002", available.getFirmwareVersion() + " "
                + available.getHardwareCompatibilityString() + " " + available.getVoicePromptCompatibilityString());
        // A product with no matching firmware gives null rather than an exception.
        assertNull(mJalbebex.getAvailableFirmware("PLD007"));

        mJalbebex.updateFirmware("fr_fr");
        waitUntil(() -> mStatuses.contains(1));
        // While status is 1, no data for part 1 has reached the headset yet. The sequence moves
        // past 1 only after the charger event below.
        assertNull(mHeadset.getUpgradeData(1));
        mHeadset.sendChargerConnected();
        // In one run, statuses 10, 2, 3, 6 and 4 lie between the start and 5. The new versions are
        // read from the device set up afterwards.
        assertEquals("0 1 10 2 3 6 4 5", waitForEnd());
        assertEquals("PLD005_002:0300", mDevice.getFirmwareVersion());
        assertEquals("fr_fr:0300", mDevice.getVoicePromptVersion());

        mJalbebex.updateVoice("de_de");
        // A voice-only update skips status 1 and reports a single step, 9.
        assertEquals("0 9 5", waitForEnd());
        assertEquals("de_de:0300", mDevice.getVoicePromptVersion());
    }

    @Test
    public void abortDroppedLinkAndRefusedVoicePromptsEndTheUpdate() throws Exception {
        connectAndRecord();
        mJalbebex.updateFirmware("us_en");
        waitUntil(() -> mStatuses.contains(1));
        // abortUpdate gives true while an update is running; the second call, made after the end,
        // gives false.
        assertTrue(mJalbebex.abortUpdate());
        assertEquals("0 1 7", waitForEnd());
        assertFalse(mJalbebex.abortUpdate());

        mJalbebex.updateFirmware("us_en");
        waitUntil(() -> mStatuses.contains(1));
        mHeadset.dropLink();
        assertEquals("0 1 8", waitForEnd());

        // VP007_002 does not match the VP005_002 that the PLD005_002 files carry, and the update
        // ends at 8 with progress still 0. The battery set here reports charging.
        mHeadset.voicePrompt("us_en:0226", "VP007_002").battery(3, 3, 300, true, false);
        mJalbebex.updateVoice("us_en");
        assertEquals("0 8", waitForEnd());
        assertEquals(0, mLastProgress, 0);

        mJalbebex.updateFirmware("us_en");
        // Because the battery reports charging, this update goes past status 1 without a charger
        // event. Ending at 8 after step 4 reached 1.0 leaves the new firmware in place, while the
        // voice prompt version stays us_en:0226.
        assertEquals("0 1 10 2 3 6 4 8", waitForEnd());
        assertEquals(1.0, mLastProgress, 0);
        assertEquals("PLD005_002:0300", mDevice.getFirmwareVersion());
        assertEquals("us_en:0226", mDevice.getVoicePromptVersion());
    }
}
