/*
 * Robolectric tests of the connecting dialog that MainActivity shows when the headset's ACL link
 * comes up. They also cover the "unableToConnect" retry dialog, shown if the headset has still not
 * connected 21 seconds later. Each test sends the ACL broadcast and drains pending work with
 * AppStart.runAndroid(). It then moves the main looper clock forward to reach the timeout without
 * real waiting.
 */
package com.jalbebex.connectivityswitcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.AppStart;
import com.jalbebex.connectivityswitcher.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class ConnectingDialogTest extends AppTestCase {

    /**
     * Each test sets this before its first aclConnect call, so that unableToConnect can look up
     * the fragment.
     */
    private MainActivity mMain;

    private MaterialDialog aclConnect(BluetoothDevice device) {
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        AppStart.runAndroid();
        // Returns the most recent dialog ever shown. A null therefore means no dialog has appeared
        // in this test, and getting an older dialog back means no new one was opened.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void idle21Seconds() {
        // idleFor advances the paused main looper's clock and runs every task that falls due
        // within those 21 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
    }

    private DialogFragment unableToConnect() {
        return (DialogFragment) mMain.getFragmentManager().findFragmentByTag("unableToConnect");
    }

    @Test
    public void showsTheConnectingDialogUntilTheHeadsetConnects() throws Exception {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialDialog dialog = aclConnect(mHeadset.getDevice());
        assertTrue(dialog.isShowing());
        assertEquals("Connecting to Fit Headset…", dialog.getContentView().getText().toString());

        connectHeadset();
        waitUntil(() -> !dialog.isShowing());
        idle21Seconds();
        // Because the headset connected in time, the timeout must not raise the retry dialog.
        assertNull(unableToConnect());
    }

    @Test
    public void offersARetryAfter21SecondsAndIgnoresOtherConnects() throws Exception {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A connect from a device other than the headset shows no dialog.
        assertNull(aclConnect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LAPTOP_ADDRESS)));
        MaterialDialog dialog = aclConnect(mHeadset.getDevice());
        idle21Seconds();
        assertFalse(dialog.isShowing());
        MaterialDialog unable = (MaterialDialog) unableToConnect().getDialog();
        unable.getActionButton(DialogAction.POSITIVE).performClick();
        // Tapping retry puts the headset among the devices of the headset profile.
        assertTrue(headsetProfileDevices().contains(mHeadset.getDevice()));

        connectHeadset();
        // A further ACL connect after connectHeadset() brings no new dialog, so the latest dialog
        // is still the retry one.
        assertEquals(unable, aclConnect(mHeadset.getDevice()));
    }

    @Test
    public void leavingTheScreenWhileConnectingShowsNothingLater() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = controller.get();
        assertTrue(aclConnect(mHeadset.getDevice()).isShowing());
        // The platform order of pause, save state and stop is followed; after leaving the screen,
        // the timeout shows no retry dialog.
        controller.pause().saveInstanceState(new Bundle()).stop();
        idle21Seconds();
        assertNull(unableToConnect());
    }
}
