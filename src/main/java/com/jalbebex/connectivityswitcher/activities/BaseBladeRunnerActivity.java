/*
 * Connects activities to the headset service: it tracks whether a compatible headset is connected,
 * passes connection and disconnection events to registered listeners, and shows the connecting and
 * unable-to-connect dialogs. On resume it registers the update receiver, resets the state to
 * disconnected, registers with the service and starts a Bluetooth link receiver; on pause it
 * undoes these registrations. When the system reports a link to a device that advertises either
 * headset service UUID, the connecting dialog opens. A timeout replaces that dialog with an
 * unable-to-connect dialog, and retry reconnects the remembered device. Update-recovery broadcasts
 * store a theme code taken from the serial number and open the update screen, and diagnostics
 * broadcasts are passed to statistics.
 */
package com.jalbebex.connectivityswitcher.activities;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.dialogs.UnableToConnectDialogFragment;
import com.jalbebex.connectivityswitcher.helpers.DialogHelper;
import com.jalbebex.connectivityswitcher.helpers.GeneralHelper;
import com.jalbebex.connectivityswitcher.helpers.StatisticsHelper;
import com.jalbebex.edc.library.BladerunnerDevice;
import com.jalbebex.edc.library.Jalbebex;
import com.jalbebex.edc.library.JalbebexService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Enables headsets communications and device updates.
 */
public abstract class BaseBladeRunnerActivity extends BaseActivity implements
        JalbebexService.JalbebexServiceListener,
        BaseActivity.OnConnectingTimeoutListener,
        UnableToConnectDialogFragment.OnUnableToConnectDialogListener {

    /**
     * Hides BaseActivity.TAG, so log lines from this class and its inner receivers carry this
     * class's name.
     */
    public static final String TAG = BaseBladeRunnerActivity.class.getSimpleName();

    ///////////////////////////////////////////////////////////////////
    // Members

    private static boolean mConnected = false;

    /**
     * Listeners are called in registration order. The list allows duplicates, and unregistering
     * removes only one occurrence. It is created in onCreate, so it must not be used before then.
     */
    private List<BladerunnerListener> mListeners;
    protected StatisticsHelper mStatistics = null;
    /**
     * Kept so that a link drop, a successful connection, a timeout or onDestroy can dismiss the
     * dialog; only onDestroy also sets it to null.
     */
    protected MaterialDialog mConnectingDialog;

    /**
     * Set just before the update screen is started from an update-recovery broadcast; nothing in
     * this class resets it.
     */
    protected boolean mRedirectedToUpdate = false;

    /**
     * The headset of the last connecting timeout, connected again on retry.
     */
    private BluetoothDevice mUnableToConnectDevice;

    ///////////////////////////////////////////////////////////////////
    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class sets the theme and preferences first. The listener list must exist before
        // onResume sends the first disconnection event through it.
        super.onCreate(savedInstanceState);
        mListeners = new ArrayList<>();
        mStatistics = StatisticsHelper.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerUpdateReceiver();

        // Update connection status by sending a disconnection event
        onBladerunnerDeviceDisconnected();
        // Registering after the reset means the state stays disconnected until the service next
        // calls onBladerunnerDeviceConnected.
        Jalbebex.getInstance(this).registerListener(this);

        startBluetoothReceiver();
    }

    @Override
    protected void onPause() {
        // Removes each registration made in onResume before the base pause runs, so service and
        // broadcast events stop reaching a paused screen.
        Jalbebex.getInstance(this).unregisterListener();

        stopBluetoothReceiver();
        unregisterUpdateReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog's window does not outlive the activity, and set to null so
        // no later check sees it as showing.
        if (mConnectingDialog != null && mConnectingDialog.isShowing()) {
            mConnectingDialog.dismiss();
            mConnectingDialog = null;
        }

        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////
    // JalbebexServiceListener implementation

    @Override
    public void onBladerunnerDeviceConnected(BladerunnerDevice device) {
        Log.i(TAG, "Bladerunner device connected: " + device.getBluetoothDevice().getName());

        // An incompatible device leaves mConnected and the stored preferred headset unchanged, and
        // no listener is told.
        if (!isHeadsetCompatible(device)) {
            // Do not continue setup if the device is not compatible
            Log.w(TAG, "Device not compatible with this app");

        } else {

            // Mark connection
            mConnected = true;

            if (mConnectingDialog != null && mConnectingDialog.isShowing()) {
                mConnectingDialog.dismiss();
            }

            // Stores the name and address of the last compatible headset in preferences.
            mPrefs.storePreferredHeadset(device.getBluetoothDevice().getName(), device.getBluetoothDevice().getAddress());

            for (BladerunnerListener listener: mListeners) {
                listener.onBladerunnerDeviceConnected(device);
            }
        }
    }

    @Override
    public void onBladerunnerDeviceDisconnected() {
        Log.i(TAG, "Bladerunner device disconnected");

        // Mark disconnection
        mConnected = false;

        // Runs both for real disconnections and for the reset in onResume, so listeners must
        // accept repeated disconnection calls.
        for (BladerunnerListener listener: mListeners) {
            listener.onBladerunnerDeviceDisconnected();
        }
    }

    ///////////////////////////////////////////////////////////////////
    // BladerunnerListener registry

    public void registerBladeRunnerListener(BladerunnerListener listener) {
        // The listener is added first and then given the current state: connected with a device
        // gives a connected call, and disconnected gives a disconnected call. If the state is
        // connected but the service returns no device, no call is made. If the service throws, the
        // warning is logged and the listener stays registered without a first call.
        mListeners.add(listener);
        try {
            BladerunnerDevice device = Jalbebex.getInstance(this).getConnectedDevice();
            if (isBladerunnerConnected() && device != null) {
                listener.onBladerunnerDeviceConnected(device);
            } else if (!isBladerunnerConnected()) {
                listener.onBladerunnerDeviceDisconnected();
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not get connected device. Service may not have finished initialization.");
        }
    }

    public void unregisterBladerunnerListener(BladerunnerListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /////////////////////////////////////
    // BluetoothDevice Utils

    public String getLocalName(BluetoothDevice device) {
        String name = null;
        try {
            // getAlias is found by reflection. If the lookup or the call throws, or it returns
            // null, the device's own name is used instead.
            Method getAliasName = device.getClass().getMethod("getAlias");
            if (getAliasName != null) {
                getAliasName.setAccessible(true);
                name = (String) getAliasName.invoke(device);
            }
        } catch (Exception e) {
            Log.d(TAG, "Couldn't retrieve the alias.");
        }

        // Fallback - show the original name if alias could not be retrieved
        if (name == null) {
            name = device.getName();
        }
        return name;
    }

    /////////////////////////////////////
    // Connecting to new device

    public synchronized void connectToNewDevice(@Nullable BluetoothDevice device) {
        Log.d(TAG, "New target device: " + device);
        // A null device, such as a retry before any timeout, is ignored; otherwise the service is
        // asked to connect by address. The method is synchronized with disconnectTargetDevice, so
        // the two calls on one activity do not interleave.
        if (device != null) {
            // Attempt pull connection
            Jalbebex.getInstance(this).pullConnection(device.getAddress());
        }
    }

    public synchronized void disconnectTargetDevice() {
        Log.i(TAG, "Disconnecting target device...");
        Jalbebex.getInstance(this).disconnect();
    }

    /**
     * Get the connection status to the last known Bladerunner device.
     */
    public boolean isBladerunnerConnected() {
        // The field is static, so its value is shared by every instance of this class and its
        // subclasses, and the latest connect or disconnect event from any of them sets it.
        return mConnected;
    }

    /////////////////////////////////////
    // Connection dialog

    /**
     * Initiates the connecting dialog for the new device.
     * @param device is the device that will be searched and connected to.
     */
    public void showConnectingDialog(BluetoothDevice device) {
        Log.e(TAG, "Connecting dialog in " + getClass().getSimpleName());
        // This activity is passed to the dialog builder, and the field is overwritten without
        // dismissing any earlier dialog.
        mConnectingDialog = DialogHelper.buildConnectingDialog(this, device, this);
        mConnectingDialog.show();
    }

    /////////////////////////////////////
    // Bluetooth connection states handling

    BroadcastReceiver mBluetoothConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {

                // A new link opens the dialog only when no dialog is showing and the service has
                // no connected headset.
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    if (mConnectingDialog != null && mConnectingDialog.isShowing()) {
                        // Connecting dialog already showing, so nothing to do here
                        return;
                    }
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null &&
                            Jalbebex.getInstance(context).getConnectedDevice() == null) {
                        boolean isBladerunner = false;
                        // getUuids returns the cached service UUIDs and may be null; in that case
                        // no dialog is shown.
                        ParcelUuid[] uuids = device.getUuids();
                        if (uuids != null) {
                            for (ParcelUuid uuid : uuids) {
                                // Either the current or the legacy service UUID marks the device
                                // as a headset; the loop keeps going after the first match.
                                if (GeneralHelper.checkUuid(JalbebexService.FIT_SERVICE_UUID, uuid.getUuid()) ||
                                        GeneralHelper.checkUuid(JalbebexService.LEGACY_SERVICE_UUID, uuid.getUuid())) {
                                    isBladerunner = true;
                                }
                            }
                            if (isBladerunner) {
                                showConnectingDialog(device);
                            }
                        }
                    }
                    break;

                // Any link drop, or request to drop one, closes a showing connecting dialog,
                // whichever device the dialog is for.
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                    if (mConnectingDialog != null && mConnectingDialog.isShowing()) {
                        mConnectingDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Registered in onResume and removed in onPause, so link events reach only the resumed
     * activity.
     */
    public void startBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        registerReceiver(mBluetoothConnectionReceiver, filter);
    }

    public void stopBluetoothReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is caught here, so repeated stops only log a warning.
            unregisterReceiver(mBluetoothConnectionReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Receiver not registered");
        }
    }

    /**
     * Get a boolean indicating if the current headset is compatible with this app.
     */
    public boolean isHeadsetCompatible(BladerunnerDevice device) {
        // Every device counts as compatible unless its firmware version starts with the prefix
        // below.
        boolean compatible = true;
        String fw = device.getFirmwareVersion();
        if (fw.startsWith("PLD007")) {
            compatible = false;
        }
        return compatible;
    }

    /////////////////////////////////////
    // OnConnectingTimeoutListener implementation

    @Override
    public void onConnectingTimeout(BluetoothDevice device) {
        if (mConnectingDialog != null && mConnectingDialog.isShowing()) {
            mConnectingDialog.dismiss();
        }
        // Kept for onRetryConnecting, which reconnects this same device.
        mUnableToConnectDevice = device;
        try {
            // The fragment is built from the device name and shown with the tag unableToConnect.
            DialogHelper.buildUnableToConnectDialog(device.getName()).show(getFragmentManager(), "unableToConnect");
        } catch (IllegalStateException e) {
            // A screen that was left (its state saved, or destroyed) can no longer show a dialog.
            Log.w(TAG, "Screen left, unable-to-connect dialog not shown");
        }
    }

    @Override
    public void onRetryConnecting() {
        // Uses the device from the last timeout. If no timeout has occurred, the field is null and
        // connectToNewDevice does nothing.
        connectToNewDevice(mUnableToConnectDevice);
    }

    ///////////////////////////////////////////////////////////////////
    // Firmware update receiver

    protected void registerUpdateReceiver() {
        // The update receiver and battery receivers share JalbebexService's filter. Each must
        // be registered once and unregistered once.
        registerReceiver(mUpdateReceiver, JalbebexService.getIntentFilter());
    }

    /**
     * Must follow a call to registerUpdateReceiver. unregisterReceiver throws
     * IllegalArgumentException for an unregistered receiver, and it is not caught here.
     */
    protected void unregisterUpdateReceiver() {
        unregisterReceiver(mUpdateReceiver);
    }

    /**
     * Subclasses pass their own receiver, which receives every broadcast matching the service's
     * filter, as the update receiver does.
     */
    protected void registerBatteryInfoReceiver(BroadcastReceiver batteryInfoReceiver) {
        registerReceiver(batteryInfoReceiver, JalbebexService.getIntentFilter());
    }

    protected void unregisterBatteryInfoReceiver(BroadcastReceiver batteryInfoReceiver) {
        unregisterReceiver(batteryInfoReceiver);
    }

    /**
     * Called for each broadcast matching the service filter. Only two actions are handled, and any
     * other action is ignored.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The update screen itself is excluded, so it does not start another copy of itself.
            if ("com.jalbebex.edc.library.intent.action.UPDATE_RECOVERY".equals(action) &&
                    !(BaseBladeRunnerActivity.this instanceof UpdateActivity)) {

                // Apply version color to the theme
                String colorCode = intent.getStringExtra(
                        "com.jalbebex.edc.library.intent.extra.SERIAL_NUMBER").substring(0, 2);
                // The first two characters of the serial number become the theme color code; for
                // example, a serial beginning "01" stores "01". applyTheme(false) only calls
                // setTheme without restarting, so views that are already inflated are not
                // recolored by this call.
                if (!mPrefs.getThemeColorCode().equals(colorCode)) {
                    mPrefs.storeThemeColorCode(colorCode);
                    BaseBladeRunnerActivity.this.applyTheme(false);
                }

                // Copies the language, serial, hardware and firmware extras from the broadcast to
                // the update screen, stores the language under the key LANGUAGE, and marks the
                // update as required.
                Intent updateIntent = new Intent(BaseBladeRunnerActivity.this, UpdateActivity.class);
                updateIntent.putExtra("UPDATE_REQUIRED", true);
                updateIntent.putExtra("LANGUAGE", intent.getStringExtra("com.jalbebex.edc.library.intent.extra.LANGUAGE_CODE"));
                updateIntent.putExtra("com.jalbebex.edc.library.intent.extra.SERIAL_NUMBER", intent.getStringExtra("com.jalbebex.edc.library.intent.extra.SERIAL_NUMBER"));
                updateIntent.putExtra("com.jalbebex.edc.library.intent.extra.HARDWARE_STRING", intent.getStringExtra("com.jalbebex.edc.library.intent.extra.HARDWARE_STRING"));
                updateIntent.putExtra("com.jalbebex.edc.library.intent.extra.FIRMWARE_VERSION", intent.getStringExtra("com.jalbebex.edc.library.intent.extra.FIRMWARE_VERSION"));
                mRedirectedToUpdate = true;
                startActivity(updateIntent);

            } else if ("com.jalbebex.edc.library.intent.action.DIAGNOSTICS".equals(action)) {
                // Diagnostics are handled in every subclass, including the update screen, and
                // passed on with the event string and the statistics map.
                StatisticsHelper.getInstance(BaseBladeRunnerActivity.this)
                        .sendHeadsetDiagnostics(
                                intent.getStringExtra("com.jalbebex.edc.library.intent.extra.EVENTS_STRING"),
                                (HashMap) intent.getSerializableExtra("com.jalbebex.edc.library.intent.extra.STATISTICS")
                        );
            }
        }
    };

    ///////////////////////////////////////////////////////////////////
    // Listener interface

    public interface BladerunnerListener {

        /**
         * Called with the headset once its compatibility is confirmed, and at registration when a
         * headset is already connected.
         */
        void onBladerunnerDeviceConnected(BladerunnerDevice device);

        /**
         * Called on each disconnection, on every resume, and at registration while disconnected.
         */
        void onBladerunnerDeviceDisconnected();
    }
}
