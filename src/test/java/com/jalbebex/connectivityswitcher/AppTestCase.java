package com.jalbebex.connectivityswitcher;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.jalbebex.connectivityswitcher.helpers.PreferenceHelper;
import com.jalbebex.edc.library.Jalbebex;
import com.jalbebex.stubs.StandInHeadset;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A fresh app process per test, as the start makes it, with a stand-in headset that knows the phone
 * and two other devices and whose theme the app has stored.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final String HEADSET_ADDRESS = "A0:E9:DB:00:00:01";
    public static final String LAPTOP_ADDRESS = "A0:E9:DB:00:00:02";
    public static final String TABLET_ADDRESS = "A0:E9:DB:00:00:03";

    protected Application mApp;
    protected StandInHeadset mHeadset;

    @Before
    public void startApp() throws Exception {
        AppStart.startProcess();
        mApp = RuntimeEnvironment.getApplication();
        new PreferenceHelper(mApp).storeVideoPlayed(true);
        // The stand-in headset's colour, so that its connect rebuilds no screen
        new PreferenceHelper(mApp).storeThemeColorCode("11");
        mHeadset = new StandInHeadset("Fit Headset", HEADSET_ADDRESS)
                .pairedDevice(AppStart.PHONE_ADDRESS, AppStart.PHONE_NAME, 0x5a020c)
                .pairedDevice(LAPTOP_ADDRESS, "Laptop", 0x2a010c)
                .pairedDevice(TABLET_ADDRESS, "A tablet with a rather long name", 0x5a0114);
        mHeadset.bond();
    }

    @After
    public void stopApp() throws Exception {
        mHeadset.dropLink();
        waitUntil(() -> Jalbebex.getInstance(mApp).getConnectedDevice() == null);
        AppStart.stopProcess();
    }

    /**
     * Once the library has let go of any earlier link, the headset links to the phone and the
     * library sets it up.
     */
    protected void connectHeadset() throws Exception {
        final Jalbebex jalbebex = Jalbebex.getInstance(mApp);
        waitUntil(() -> jalbebex.getConnectedDevice() == null);
        mHeadset.connectIncoming();
        waitUntil(() -> jalbebex.getConnectedDevice() != null);
    }

    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        assertTrue(AppStart.waitFor(condition, 10000));
    }

    /**
     * The devices the phone's headset profile has connected.
     */
    protected static List<BluetoothDevice> headsetProfileDevices() {
        final List<BluetoothDevice> devices = new ArrayList<>();
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(null, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                devices.addAll(proxy.getConnectedDevices());
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.HEADSET);
        return devices;
    }
}
