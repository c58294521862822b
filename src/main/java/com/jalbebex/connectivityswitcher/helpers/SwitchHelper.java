package com.jalbebex.connectivityswitcher.helpers;

import com.jalbebex.edc.library.BladerunnerDevice;

/**
 * Keeps track of a pending connection switch. Connection events for the
 * switching device within the timeout are considered to be triggered by
 * the switch.
 */
public class SwitchHelper {

    /**
     * Window in milliseconds (13 s) during which connection events count as part of the switch.
     */
    private static final int CONNECTION_SWITCH_TIME_SPAN = 13000;

    /**
     * Static state allows one pending switch per process. The last call to setSwitchTimeout wins.
     */
    private static long mSwitchTimestamp = 0L;
    private static BladerunnerDevice mSwitchingDevice = null;

    /**
     * Starts Timer for switching devices.
     *
     * @param device Bladerunner device to switch to
     */
    public static void setSwitchTimeout(BladerunnerDevice device) {
        mSwitchTimestamp = System.currentTimeMillis();
        mSwitchingDevice = device;
    }

    /**
     * Resets switching timer.
     */
    public static void resetSwitchTimeout() {
        mSwitchTimestamp = 0L;
        mSwitchingDevice = null;
    }

    /**
     * Returns if timeout is still active.
     *
     * @param device the device in interest of being switched
     * @return device is switching
     */
    public static boolean isSwitching(BladerunnerDevice device) {
        // True only within 13000 ms of setSwitchTimeout and only for the same address. After a
        // reset the timestamp is 0, so the elapsed time is huge and the result is false. device
        // must not be null.
        return System.currentTimeMillis() - mSwitchTimestamp < CONNECTION_SWITCH_TIME_SPAN && mSwitchingDevice != null && device.getBluetoothDevice().getAddress().equals(mSwitchingDevice.getBluetoothDevice().getAddress());
    }

}
