// Stand-in headset: server socket shadow that shows the stand-in headset which service uuid is being accepted on.
package com.jalbebex.stubs;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothServerSocket.class)
public class ShadowStandInServerSocket extends ShadowBluetoothServerSocket {

    /** The server socket a thread is blocked in accept() on, by service uuid. */
    static final Map<UUID, ShadowStandInServerSocket> sAccepting = new ConcurrentHashMap<>();

    @RealObject private BluetoothServerSocket mServerSocket;

    @Implementation
    protected BluetoothSocket accept(int timeout) throws IOException {
        Object socket = ReflectionHelpers.getField(mServerSocket, "mSocket");
        UUID uuid = ((ParcelUuid) ReflectionHelpers.getField(socket, "mUuid")).getUuid();
        sAccepting.put(uuid, this);
        try {
            return super.accept(timeout);
        } finally {
            sAccepting.remove(uuid, this);
        }
    }
}
