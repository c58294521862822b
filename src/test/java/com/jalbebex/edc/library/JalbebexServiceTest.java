/*
 * Exercises JalbebexService through Jalbebex using StandInHeadset headsets. It covers setting up a
 * headset and reading its details, linking out over the headset profile, legacy headsets, a second
 * headset linking right after the first, battery and charger reports, HD audio, paired-device
 * commands and bonding. listen registers a broadcast receiver and a connection listener that log
 * into mBroadcasts and mCalls, so each test calls it before connecting. received then waits for
 * the nth broadcast of an action, which lets a test match each reply to the request that caused
 * it.
 */
package com.jalbebex.edc.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalbebex.connectivityswitcher.AppStart;
import com.jalbebex.connectivityswitcher.AppTestCase;
import com.jalbebex.connectivityswitcher.helpers.BDAHelper;
import com.jalbebex.stubs.StandInHeadset;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class JalbebexServiceTest extends AppTestCase {

    /**
     * Listener calls are stored as text: "connected <address>" or "disconnected", and in the last
     * test "bonding", "bonded" or "bond failed".
     */
    private final List<String> mCalls = new ArrayList<>();
    private final List<Intent> mBroadcasts = new ArrayList<>();

    private Jalbebex listen() {
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, JalbebexService.getIntentFilter());
        Jalbebex jalbebex = Jalbebex.getInstance(mApp);
        jalbebex.registerListener(new JalbebexService.JalbebexServiceListener() {
            @Override
            public void onBladerunnerDeviceConnected(BladerunnerDevice device) {
                mCalls.add("connected " + device.getBluetoothDevice().getAddress());
            }

            @Override
            public void onBladerunnerDeviceDisconnected() {
                mCalls.add("disconnected");
            }
        });
        return jalbebex;
    }

    /**
     * Waits until at least count broadcasts of the action have arrived, then returns the count-th
     * one, counting from 1. For example, count 2 skips the first broadcast and returns the second.
     */
    private Intent received(String action, int count) throws Exception {
        waitUntil(() -> mBroadcasts.stream().filter(i -> action.equals(i.getAction())).count() >= count);
        return mBroadcasts.stream().filter(i -> action.equals(i.getAction())).skip(count - 1).findFirst().get();
    }

    @Test
    public void setsUpAnIncomingHeadsetAndTellsTheListener() throws Exception {
        Jalbebex jalbebex = listen();
        connectHeadset();

        BladerunnerDevice device = jalbebex.getConnectedDevice();
        assertEquals("PLD005_002:0226", device.getFirmwareVersion());
        assertEquals("PLD005_002", device.getHardwareCompatibility());
        assertEquals("us_en:0226", device.getVoicePromptVersion());
        // The three parts are compared joined: 11, 0123456789 and B1.
        assertEquals("11" + "0123456789" + "B1", device.getColorCode() + device.getSerialNumber() + device.getBuildCode());
        assertEquals("Fit Headset", device.getProductName());
        assertEquals(300, device.getMinutesTalkTime());
        // getOwnBDAddress gives bytes, so the string address is converted with BDAHelper before
        // comparing.
        assertArrayEquals(BDAHelper.getByteArray(AppStart.PHONE_ADDRESS), device.getOwnBDAddress());
        // Paired devices print by name in the headset's order; index 1 is the laptop.
        assertEquals("[My Phone, Laptop, A tablet with a rather long name]", device.getPairedDevices().toString());
        assertArrayEquals(BDAHelper.getByteArray(LAPTOP_ADDRESS), device.getPairedDevices().get(1).getAddress());
        // The listener call may arrive after getConnectedDevice already returns the device, so the
        // test waits for it.
        waitUntil(() -> mCalls.contains("connected " + HEADSET_ADDRESS));

        mHeadset.dropLink();
        waitUntil(() -> mCalls.contains("disconnected") && jalbebex.getConnectedDevice() == null);
    }

    @Test
    public void linksOutToAHeadsetOfTheHeadsetProfileAndSetsUpLegacyHeadsets() throws Exception {
        Jalbebex jalbebex = listen();
        AppStart.runAndroid();
        mHeadset.connectThroughHeadsetProfile(mApp);
        waitUntil(() -> jalbebex.getConnectedDevice() != null && mHeadset.isLinked());
        mHeadset.dropLink();
        waitUntil(() -> jalbebex.getConnectedDevice() == null);
        // After the link drops, the headset profile's disconnected state is broadcast by hand, as
        // Android broadcasts it when a profile connection ends.
        mApp.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mHeadset.getDevice()));
        AppStart.runAndroid();

        StandInHeadset legacy = new StandInHeadset("Old Headset", "A0:E9:DB:00:00:09").legacy().firmware("FW 1.2");
        legacy.bond();
        legacy.connectIncoming();
        waitUntil(() -> jalbebex.getConnectedDevice() != null);
        assertEquals("FW 1.2", jalbebex.getConnectedDevice().getFirmwareVersion());
        // Legacy headsets are set up too; their firmware comes back as given, and their talk time
        // reads 120.
        assertEquals(120, jalbebex.getConnectedDevice().getMinutesTalkTime());
        legacy.dropLink();
    }

    @Test
    public void setsUpAHeadsetThatLinksWhileTheEarlierLinkIsStillRead() throws Exception {
        listen();
        connectHeadset();
        StandInHeadset other = new StandInHeadset("Other Headset", "A0:E9:DB:00:00:04");
        other.connectIncoming();
        // The second headset connects right after the first one is set up. The test passes once
        // the listener reports it and its link is still up.
        waitUntil(() -> mCalls.contains("connected A0:E9:DB:00:00:04") && other.isLinked());
        other.dropLink();
    }

    @Test
    public void reportsBatteryAndChargerStatus() throws Exception {
        Jalbebex jalbebex = listen();
        connectHeadset();

        AppStart.getJalbebexService().getBatteryInfo();
        // getBatteryInfo answers with an ACTION_BATTERY_INFO broadcast; 300 minutes and level 2
        // are the headset's starting values.
        Intent info = received(JalbebexService.ACTION_BATTERY_INFO, 1);
        assertEquals(300, info.getIntExtra(JalbebexService.EXTRA_BATTERY_MINUTES_TALK_TIME, 0));
        assertEquals(2, info.getIntExtra(JalbebexService.EXTRA_BATTERY_LEVEL, 0));

        // The 45 minutes and the last flag come back as talk time and the high-estimate flag, both
        // in the broadcast and on the connected device.
        mHeadset.battery(3, 0, 45, false, true).sendBatteryStatus();
        info = received(JalbebexService.ACTION_BATTERY_INFO, 2);
        assertEquals(45, info.getIntExtra(JalbebexService.EXTRA_BATTERY_MINUTES_TALK_TIME, 0));
        assertTrue(info.getBooleanExtra(JalbebexService.EXTRA_BATTERY_TALK_TIME_IS_HIGH_ESTIMATE, false));
        assertEquals(45, jalbebex.getConnectedDevice().getMinutesTalkTime());
        assertEquals(Boolean.TRUE, jalbebex.getConnectedDevice().isMinutesTalkTimeIsHighEstimate());

        mHeadset.sendChargerConnected();
        assertTrue(received(JalbebexService.ACTION_CHARGER_STATUS, 1).getBooleanExtra(JalbebexService.EXTRA_IS_CONNECTED, false));
        mHeadset.sendChargerRemoved();
        // The second ACTION_CHARGER_STATUS broadcast is the removal, with EXTRA_IS_CONNECTED
        // false.
        assertFalse(received(JalbebexService.ACTION_CHARGER_STATUS, 2).getBooleanExtra(JalbebexService.EXTRA_IS_CONNECTED, true));
    }

    @Test
    public void queriesAndSetsHdAudio() throws Exception {
        Jalbebex jalbebex = listen();
        connectHeadset();

        // The answer arrives as an ACTION_HD_AUDIO broadcast, not as the call's return value.
        jalbebex.isHDAudioEnabled();
        assertFalse(received(JalbebexService.ACTION_HD_AUDIO, 1).getBooleanExtra(JalbebexService.EXTRA_ENABLED, true));
        jalbebex.setVoiceBandwidth(false);
        assertTrue(received(JalbebexService.ACTION_COMMAND_SET_AUDIO_BANDWIDTH, 1).getBooleanExtra(JalbebexService.EXTRA_SUCCESS, false));
        assertEquals(2, mHeadset.getBandwidth(2));
        jalbebex.isHDAudioEnabled();
        // The second ACTION_HD_AUDIO broadcast answers the query made after the bandwidth change.
        assertTrue(received(JalbebexService.ACTION_HD_AUDIO, 2).getBooleanExtra(JalbebexService.EXTRA_ENABLED, false));

        mHeadset.dropLink();
        StandInHeadset legacy = new StandInHeadset("Old Headset", HEADSET_ADDRESS).legacy();
        waitUntil(() -> jalbebex.getConnectedDevice() == null);
        legacy.connectIncoming();
        waitUntil(() -> jalbebex.getConnectedDevice() != null);
        jalbebex.setVoiceBandwidth(true);
        // A legacy headset at the same address answers the bandwidth command with EXTRA_SUCCESS
        // false.
        assertFalse(received(JalbebexService.ACTION_COMMAND_SET_AUDIO_BANDWIDTH, 2).getBooleanExtra(JalbebexService.EXTRA_SUCCESS, true));
        legacy.dropLink();
    }

    @Test
    public void deletesSwitchesPullsAndBondsPairedDevices() throws Exception {
        final Jalbebex jalbebex = listen();
        connectHeadset();

        jalbebex.deletePairedDevice(BDAHelper.getByteArray(LAPTOP_ADDRESS));
        assertTrue(received(JalbebexService.ACTION_COMMAND_DELETE_PAIRED_DEVICE, 1).getBooleanExtra(JalbebexService.EXTRA_SUCCESS, false));
        received(JalbebexService.ACTION_PAIRED_DEVICE_LIST_UPDATED, 1);
        assertEquals("[My Phone, A tablet with a rather long name]", jalbebex.getConnectedDevice().getPairedDevices().toString());
        jalbebex.deletePairedDevice(BDAHelper.getByteArray(LAPTOP_ADDRESS));
        // The first delete succeeds and triggers a list update; deleting the same address again
        // reports failure.
        assertFalse(received(JalbebexService.ACTION_COMMAND_DELETE_PAIRED_DEVICE, 2).getBooleanExtra(JalbebexService.EXTRA_SUCCESS, true));

        jalbebex.connectDevice(BDAHelper.getByteArray(TABLET_ADDRESS));
        waitUntil(() -> jalbebex.getConnectedDevice() == null);
        // connectDevice makes the headset switch to the tablet, which ends its link to this phone.
        assertEquals(TABLET_ADDRESS, mHeadset.getSwitchedTo());

        connectHeadset();
        jalbebex.disconnect();
        waitUntil(() -> !mHeadset.isLinked() && jalbebex.getConnectedDevice() == null);

        BluetoothDevice laptop = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LAPTOP_ADDRESS);
        // pullConnection gives false for a string that is not a Bluetooth address, and true for
        // the laptop, which then appears among the headset profile's devices.
        assertFalse(jalbebex.pullConnection("not an address"));
        assertTrue(jalbebex.pullConnection(LAPTOP_ADDRESS));
        assertTrue(headsetProfileDevices().contains(laptop));

        DeviceBondListener bondListener = new DeviceBondListener() {
            @Override
            public void onBondStarted() {
                mCalls.add("bonding");
            }

            @Override
            public void onBondSuccess() {
                mCalls.add("bonded");
            }

            @Override
            public void onBondFailed() {
                mCalls.add("bond failed");
            }
        };
        AppStart.getJalbebexService().bondWith(laptop, bondListener);
        // The bond states are broadcast by hand in the order Android sends them during pairing:
        // bonding, then bonded.
        for (int state : new int[] {BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED}) {
            mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, laptop).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        }
        waitUntil(() -> mCalls.contains("bonded"));
        // bonded is the last call, so bonding must be the one just before it.
        assertEquals("bonding", mCalls.get(mCalls.size() - 2));
    }
}
