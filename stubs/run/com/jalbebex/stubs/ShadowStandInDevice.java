// Stand-in headset: BluetoothDevice shadow that opens a fresh RFCOMM link to the stand-in headset at the device's address.
package com.jalbebex.stubs;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowStandInDevice extends ShadowBluetoothDevice {

    @RealObject private BluetoothDevice mDevice;

    private StandInHeadset headset() {
        return StandInHeadset.find(mDevice.getAddress());
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        StandInHeadset headset = headset();
        return headset == null ? super.createRfcommSocketToServiceRecord(uuid) : headset.openLink(mDevice, uuid);
    }

    @Implementation
    protected String getName() {
        StandInHeadset headset = headset();
        return headset == null ? super.getName() : headset.getName();
    }

    @Implementation
    protected ParcelUuid[] getUuids() {
        StandInHeadset headset = headset();
        return headset == null ? super.getUuids() : headset.getUuids();
    }

    @Implementation
    protected int getBondState() {
        StandInHeadset headset = headset();
        // A StandInHeadset here is only BOND_BONDED or BOND_NONE, never BOND_BONDING, which
        // Android reports while pairing is under way.
        return headset == null ? super.getBondState() : headset.isBonded() ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
    }

    @Implementation
    public BluetoothClass getBluetoothClass() {
        return headset() == null ? super.getBluetoothClass()
                : ReflectionHelpers.callConstructor(BluetoothClass.class, ReflectionHelpers.ClassParameter.from(int.class, 0x240404));
    }
}
