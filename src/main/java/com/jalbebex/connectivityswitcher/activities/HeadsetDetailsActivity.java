package com.jalbebex.connectivityswitcher.activities;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.ProductUtilities;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.Utils;
import com.jalbebex.edc.library.BladerunnerDevice;
import com.jalbebex.edc.library.Jalbebex;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to view UI revealing headset-specific information.
 */
public class HeadsetDetailsActivity extends BaseBladeRunnerActivity {
    public static final String TAG = HeadsetDetailsActivity.class.getSimpleName();

    /**
     * Two handlers, so pending connects and the disconnect fallback can be cancelled separately.
     * removeCallbacksAndMessages(null) clears everything queued on one handler.
     */
    private final Handler mHandlerConnect = new Handler();
    private final Handler mHandlerDisconnect = new Handler();
    /**
     * Index i here matches row i in mDevicesAdapter, because synchronizeAdapterData rebuilds the
     * adapter from this list in order.
     */
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    @Bind(R.id.text_device_name)
    TextView mDeviceNameText;
    @Bind(R.id.text_listen_time)
    TextView mListenTimeText;
    @Bind(R.id.text_firmware)
    TextView mFirmwareVersionText;
    @Bind(R.id.text_serial_number)
    TextView mSerialNumberText;
    @Bind(R.id.text_select_headset)
    TextView mSelectHeadsetText;
    @Bind(R.id.list_headsets)
    ListView mHeadsetsList;
    @Bind(R.id.progress_headsets)
    ProgressBar mHeadsetsProgress;
    private ArrayAdapter<String> mDevicesAdapter;
    /**
     * True once a compatible headset has connected here. A later plain disconnect then returns to
     * the main screen.
     */
    private boolean mHasBeenConnected = false;
    /**
     * True after connectToNewDevice was issued. The next connect returns to the main screen, and
     * the next disconnect only clears it.
     */
    private boolean mConnectAttempted = false;
    private boolean mMayReturnOnConnect = false;
    /**
     * The device waiting to be connected once the current headset has disconnected. It is null
     * when no switch is pending.
     */
    private BluetoothDevice mConnectedToNewDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_headset_details);
        ButterKnife.bind(this);

        setDisplayHomeAsUpEnabled(true);

        hideDeviceInfo();

        mDevicesAdapter = new ArrayAdapter<String>(this, R.layout.headset_list_item, R.id.device_name);
        mHeadsetsList.setAdapter(mDevicesAdapter);
        mHeadsetsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position may no longer exist in mDevices if the list was reloaded
                // between rendering and the click.
                try {
                    BluetoothDevice device = mDevices.get(position);
                    onDeviceConnect(device);
                } catch (Exception e) {
                    Log.e(TAG, "Could not select device to connect to.", e);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadBladeRunnerDevices();
        registerBatteryInfoReceiver(mBatteryInfoReceiver);

        // after 1s, a new BR connection returns to the main screen
        mHandlerConnect.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMayReturnOnConnect = true;
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        unregisterBatteryInfoReceiver(mBatteryInfoReceiver);
        // Stops a queued connect, grace-period or fallback connect runnable from running after
        // the screen finishes.
        mHandlerConnect.removeCallbacksAndMessages(null);
        mHandlerDisconnect.removeCallbacksAndMessages(null);
        super.onPause();
        finish();
    }

    @Override
    public void onBackPressed() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(intent.getFlags()
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Refresh activity upon connection using a compatible device.
     *
     * @param device BladeRunner device which has been connected.
     */
    @Override
    public void onBladerunnerDeviceConnected(BladerunnerDevice device) {
        super.onBladerunnerDeviceConnected(device);
        if (isHeadsetCompatible(device)) {
            mHasBeenConnected = true;

            // Leaves after a switch the user started, or after any connect once the 1 s grace
            // period has passed.
            if (mConnectAttempted || mMayReturnOnConnect) {
                onBackPressed();
            } else {
                showDeviceInfo();
                invalidateOptionsMenu();
                loadBladeRunnerDevices();
            }
        }
    }

    @Override
    public void onBladerunnerDeviceDisconnected() {
        super.onBladerunnerDeviceDisconnected();
        // The disconnect arrived, so the 5 s fallback connect is cancelled.
        mHandlerDisconnect.removeCallbacksAndMessages(null);
        hideDeviceInfo();
        loadBladeRunnerDevices();

        // Forward intent for connecting from disconnecting.
        if (mConnectedToNewDevice != null) {
            Log.i(TAG, "Will connect to new device: " + mConnectedToNewDevice);
            // Captured now, because connectToNewDevice clears the field.
            final BluetoothDevice device = mConnectedToNewDevice;
            // This also drops the grace-period runnable if it has not yet run.
            mHandlerConnect.removeCallbacksAndMessages(null);
            mHandlerConnect.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectToNewDevice(device);
                }
            }, 400);
        } else if (mConnectAttempted) {
            mConnectAttempted = false;
        } else if (mHasBeenConnected) {
            onBackPressed();
        }
    }

    /**
     * Prompt the user for connecting to a headset using a specific device.
     *
     * @param device The device which the user has selected to connect from.
     */
    private void onDeviceConnect(BluetoothDevice device) {
        BladerunnerDevice bladeRunnerDevice = Jalbebex.getInstance(this).getConnectedDevice();
        // Reference comparison. A repeated tap on the same device while no headset is connected is
        // ignored, so the connect is not started twice.
        if (mConnectedToNewDevice == device && (bladeRunnerDevice == null || !isBladerunnerConnected())) {
            // switching from this device to a new device, and waiting for it to switch
            Log.d(TAG, "Device already connecting.");
        } else {
            mConnectedToNewDevice = device;
            showConnectingDialog(mConnectedToNewDevice);
            if (!isBladerunnerConnected()) {
                // simply connect to new device
                connectToNewDevice(device);
            } else {
                // disconnect, and then connect to new device
                disconnectTargetDevice();
                // Reads mConnectedToNewDevice when it fires, not when posted. The disconnect
                // callback normally cancels it first and connects after 400 ms.
                mHandlerDisconnect.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectToNewDevice(mConnectedToNewDevice);
                    }
                }, 5000); // give the disconnect 5 seconds
            }
        }
    }

    /**
     * Used to connect to a different BladeRunner capable device.
     *
     * @param device Device to switch to.
     */
    @Override
    public void connectToNewDevice(BluetoothDevice device) {
        // Clearing the pending device stops the disconnect callback from connecting a second time.
        mConnectAttempted = true;
        mConnectedToNewDevice = null;

        super.connectToNewDevice(device);
    }

    /**
     * Initialize the device's specific-information using information from
     * a connected BladeRunner device.
     */
    private void showDeviceInfo() {
        BladerunnerDevice targetDevice = Jalbebex.getInstance(this).getConnectedDevice();

        mDeviceNameText.setText(ProductUtilities.getProductName(this, targetDevice));

        // show the part after ':' of the firmware version, if there is one
        String[] fwStringParts = targetDevice.getFirmwareVersion().split(":");
        // "x:y" shows "y", and "y" shows "y". Three or more parts, such as "a:b:c", show the first
        // part, "a".
        String fwVersionText = getString(R.string.firmware) + ": " + (fwStringParts.length == 2 ? fwStringParts[1] : fwStringParts[0]);
        mFirmwareVersionText.setText(fwVersionText);
        mFirmwareVersionText.setVisibility(View.VISIBLE);

        mSerialNumberText.setText(getString(R.string.serial_number, targetDevice.getSerialNumber(), targetDevice.getBuildCode()));
        mSerialNumberText.setVisibility(View.VISIBLE);

        int listeningTime = targetDevice.getMinutesTalkTime();
        // Minutes floored to whole hours, never below 1. For example, 150 minutes gives 2 and 45
        // minutes gives 1.
        int listeningHours = listeningTime / 60;
        if (listeningHours <= 0) listeningHours = 1;

        String hoursRemaining = "";
        boolean batteryLow = false;
        // Exactly 60 minutes takes the low branch. 61 to 119 minutes show "1" without red. 65535
        // is always treated as low.
        if (listeningTime > 60 && listeningTime != 65535) {
            hoursRemaining += String.valueOf(listeningHours);
        } else {
            // Boolean.TRUE.equals also covers a null result.
            if (Boolean.TRUE.equals(targetDevice.isMinutesTalkTimeIsHighEstimate()) || listeningTime == 65535) {
                hoursRemaining += getString(R.string.less_than) + " ";
            }
            hoursRemaining += "1";
            listeningHours = 1;
            batteryLow = true;
        }
        hoursRemaining += " " + getResources().getQuantityString(R.plurals.hours, listeningHours);

        String batteryText = getString(R.string.listening_time, hoursRemaining);
        if (batteryLow) {
            SpannableString batteryTextSpannable = new SpannableString(batteryText);
            // The red colour covers the whole text.
            batteryTextSpannable.setSpan(new ForegroundColorSpan(Color.RED), 0, batteryText.length(), 0);
            mListenTimeText.setText(batteryTextSpannable);
        } else {
            mListenTimeText.setText(batteryText);
        }

        mListenTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * Hide device-specific information typically revealed through connected
     * headsets.
     */
    private void hideDeviceInfo() {
        mDeviceNameText.setText(R.string.no_device_connected);
        mListenTimeText.setVisibility(View.GONE);
        mFirmwareVersionText.setVisibility(View.GONE);
        mSerialNumberText.setVisibility(View.GONE);
    }

    /**
     * Used to hide	or reveal the connectable headsets list
     * and its corresponding title.
     *
     * @param show            Whether to show the list and its title.
     * @param finishedLoading Whether loading the list has finished.
     */
    private void showHeadsetsList(boolean show, boolean finishedLoading) {
        Log.e(TAG, "Will set visibility: " + (show && !mDevices.isEmpty() ? "true" : "false"));
        // The title stays hidden while mDevices is empty, even when show is true. The list itself
        // ignores emptiness.
        mSelectHeadsetText.setVisibility(show && !mDevices.isEmpty() ? View.VISIBLE : View.GONE);
        mHeadsetsList.setVisibility(show && finishedLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Used to toggle headsets loading indicator.
     *
     * @param loading Whether headsets are being loaded.
     */
    private void setLoadingHeadsets(boolean loading) {
        if (loading) {
            // Loading only hides the list. It is shown again once loading completes.
            showHeadsetsList(false, false);
        }
        mHeadsetsProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Load the BladeRunner capable devices and refresh the list.
     */
    private void loadBladeRunnerDevices() {
        setLoadingHeadsets(true);

        // query devices our app can talk to
        List<BluetoothDevice> capableDevices = Utils.getCapableDevices();
        // An empty result takes the error path, which clears both lists.
        if (capableDevices.size() > 0) {
            onLoadBladeRunnerDevices(capableDevices);
        } else {
            onLoadBladeRunnerDevicesError();
        }
    }

    /**
     * Simply refresh the UI in light of the available headsets available to
     * connect to.
     *
     * @param bladeRunnerCapableDevices Devices the app can talk to.
     */
    private void onLoadBladeRunnerDevices(List<BluetoothDevice> bladeRunnerCapableDevices) {
        setLoadingHeadsets(false);

        mDevices.clear();

        if (bladeRunnerCapableDevices != null && !bladeRunnerCapableDevices.isEmpty()) {
            Log.i(TAG, "One or more BR capable devices available.");
            BladerunnerDevice bladeRunnerDevice = Jalbebex.getInstance(this).getConnectedDevice();

            // only need to check connected device if there's already one connected
            BluetoothDevice bluetoothDevice = null;
            // Both checks are needed. Without a connected headset, connectedAddress stays null.
            if (isBladerunnerConnected() && bladeRunnerDevice != null) {
                bluetoothDevice = bladeRunnerDevice.getBluetoothDevice();
            }

            // check if we have any currently-connected devices
            String connectedAddress = null;
            if (bluetoothDevice != null) {
                connectedAddress = bluetoothDevice.getAddress();
            }

            for (BluetoothDevice device : bladeRunnerCapableDevices) {
                Log.i(TAG, "Found device: " + device);

                // don't include already connected devices in the connect list
                String currentAddress = device.getAddress();
                // equals(null) is false, so every capable device is listed when no headset is
                // connected.
                if (!currentAddress.equals(connectedAddress)) {
                    mDevices.add(device);
                }
            }
        } else {
            Log.i(TAG, "No BR capable devices available.");
        }

        synchronizeAdapterData();

        showHeadsetsList(true, true);
    }

    /**
     * Used to refresh UI in light of an error while loading BladeRunner
     * capable devices.
     */
    private void onLoadBladeRunnerDevicesError() {
        setLoadingHeadsets(false);

        mDevices.clear();

        mDevicesAdapter.clear();

        synchronizeAdapterData();
    }

    /**
     * The adapter (UI items) need syncing every time we reveal BladeRunner
     * devices to the user.
     */
    private void synchronizeAdapterData() {
        // Rebuilt in mDevices order, so click positions map back to the right BluetoothDevice.
        mDevicesAdapter.clear();
        for (BluetoothDevice device : mDevices) {
            String deviceName = getLocalName(device);
            String deviceAddress = device.getAddress();
            // Falls back to the address when the name is null or empty.
            String s = (deviceName != null && !deviceName.isEmpty()) ? deviceName : deviceAddress;
            mDevicesAdapter.add(s);
        }
        mDevicesAdapter.notifyDataSetChanged();
        showHeadsetsList(true, true);
    }

    /**
     * Used to refresh the device information when battery info arrives.
     */
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.jalbebex.edc.library.intent.action.battery.INFO")) {
                showDeviceInfo();
            }
        }
    };
}
