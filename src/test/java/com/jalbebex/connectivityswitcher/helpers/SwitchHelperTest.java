/*
 * Checks SwitchHelper's static switch window. After setSwitchTimeout, isSwitching is true only for
 * a device with the same address. It turns false once mSwitchTimestamp is 13001 ms old, and false
 * after resetSwitchTimeout. The state is static, so the order of calls within the test matters.
 */
package com.jalbebex.connectivityswitcher.helpers;

import android.bluetooth.BluetoothAdapter;

import com.jalbebex.edc.library.BladerunnerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SwitchHelperTest {

    private static BladerunnerDevice device(String address) {
        return new BladerunnerDevice.Builder().setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).build();
    }

    @Test
    public void isSwitchingOnlyForSameAddressWithin13Seconds() {
        SwitchHelper.setSwitchTimeout(device("00:11:22:33:44:55"));
        assertTrue(SwitchHelper.isSwitching(device("00:11:22:33:44:55")));
        assertFalse(SwitchHelper.isSwitching(device("00:11:22:33:44:66")));
        // Moves the stored timestamp back 13001 ms by reflection instead of sleeping.
        ReflectionHelpers.setStaticField(SwitchHelper.class, "mSwitchTimestamp", System.currentTimeMillis() - 13001);
        assertFalse(SwitchHelper.isSwitching(device("00:11:22:33:44:55")));
        SwitchHelper.setSwitchTimeout(device("00:11:22:33:44:55"));
        SwitchHelper.resetSwitchTimeout();
        assertFalse(SwitchHelper.isSwitching(device("00:11:22:33:44:55")));
    }
}
