package com.jalbebex.connectivityswitcher.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.adapters.PairedDevicesAdapter;
import com.jalbebex.edc.library.BladerunnerDevice;
import com.jalbebex.edc.library.Jalbebex;
import com.jalbebex.edc.library.JalbebexService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Used to view UI revealing information about the headset's paired devices.
 */
public class HeadsetConnectionsActivity extends BaseBladeRunnerActivity {
    /**
     * The list given to the adapter in onCreate. It is final and is only cleared, refilled or
     * trimmed in place, each time followed by notifyDataSetChanged.
     */
    private final ArrayList<BladerunnerDevice.PairedDevice> mPairedDevices = new ArrayList<BladerunnerDevice.PairedDevice>();

    @Bind(R.id.list_connections)
    RecyclerView mRecyclerView;
    @Bind(R.id.progress)
    ProgressBar mProgress;
    private PairedDevicesAdapter mPairedDevicesAdapter;
    private BladerunnerDevice.PairedDevice mDevice;
    /**
     * Set once a compatible headset has connected on this screen. A later disconnect closes the
     * screen only after this is true.
     */
    private boolean mLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_headset_connections);
        ButterKnife.bind(this);

        setDisplayHomeAsUpEnabled(true);

        mLoaded = false;

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mPairedDevicesAdapter = new PairedDevicesAdapter(this, mPairedDevices);
        mRecyclerView.setAdapter(mPairedDevicesAdapter);

        showLoadingIndicator(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mReceiver, JalbebexService.getIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
        // Leaving the screen always ends it. The receiver registered in onResume must be
        // unregistered here to keep the two calls paired.
        finish();
    }

    @Override
    public void onBackPressed() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(" fragment", MainActivity.NAV_SETTINGS);
        // Clears the activities above MainActivity and switches off the transition animation.
        intent.setFlags(intent.getFlags()
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Initiate loading new list of paired devices on connect.
     *
     * @param device BladeRunner device to load paired devices from.
     */
    @Override
    public void onBladerunnerDeviceConnected(BladerunnerDevice device) {
        super.onBladerunnerDeviceConnected(device);
        // An incompatible headset closes the screen instead of listing its paired devices.
        if (isHeadsetCompatible(device)) {
            mLoaded = true;
            loadPairedDevices();
        } else {
            finish();
        }
    }

    @Override
    public void onBladerunnerDeviceDisconnected() {
        super.onBladerunnerDeviceDisconnected();
        if (mLoaded) {
            finish();
        }
    }

    /**
     * Prompt the user to confirm forgetting a device, and forget it if confirmed.
     *
     * @param pairedDevice The device to forget.
     */
    public void forgetDevice(final BladerunnerDevice.PairedDevice pairedDevice) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.sure_to_forget, pairedDevice.getName()));
        dialog.setCancelable(true);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onForgetDeviceConfirmed(pairedDevice);
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }

    /**
     * Forget a specific device in the list of paired devices.
     *
     * @param pairedDevice The device to forget.
     */
    public void onForgetDeviceConfirmed(BladerunnerDevice.PairedDevice pairedDevice) {
        mStatistics.incrementStatistic("PairedDeviceDeletedFromHeadset");

        // The row disappears at once. The library's own list is only trimmed when the delete
        // broadcast reports success.
        mPairedDevices.remove(pairedDevice);
        mPairedDevicesAdapter.notifyDataSetChanged();

        // Remembered so the success handler knows which entry to remove from the library's list.
        mDevice = pairedDevice;
        Jalbebex.getInstance(this).deletePairedDevice(pairedDevice.getAddress());
    }

    /**
     * Show or hide the loading indicator; it is only shown while the list is empty.
     *
     * @param show Flag used to indicate if we should show the loading indicator.
     */
    private void showLoadingIndicator(boolean show) {
        // Shown only while the list is empty. A reload after a delete keeps the existing rows and
        // shows no spinner.
        boolean isListEmpty = mPairedDevices.isEmpty();
        mProgress.setVisibility(show && isListEmpty ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Get the device's list of paired devices.
     */
    private void loadPairedDevices() {
        showLoadingIndicator(true);

        final BladerunnerDevice device = Jalbebex.getInstance(this).getConnectedDevice();

        byte[] ownBdAddress = device.getOwnDBAddressInBytes();
        // A clone, so removing the own entry and inserting at index 0 leave the library's list
        // unchanged.
        final List<BladerunnerDevice.PairedDevice> pairedDevices =
                (List<BladerunnerDevice.PairedDevice>) device.getPairedDevices().clone();

        // find own device in paired devices list
        Iterator<BladerunnerDevice.PairedDevice> it = pairedDevices.iterator();
        BladerunnerDevice.PairedDevice p = null;
        while (it.hasNext()) {
            p = it.next();
            // Arrays.equals compares the address bytes. == would compare the array references.
            if (Arrays.equals(p.getAddress(), ownBdAddress)) {
                // remove own device from UI list, we will add it at 0 next
                it.remove();
                // Only the first matching entry is removed.
                break;
            }
        }

        // add own device to list, at position 0
        BladerunnerDevice.PairedDevice ownDevice = new BladerunnerDevice.PairedDevice(
                BluetoothAdapter.getDefaultAdapter().getName(), // use the friendly bluetooth device name
                device.getOwnDBAddressInBytes(),   // use BR bluetooth address, not phone's
                0L); // last connected, set to 0
        // The own device is always row 0, even when it was not in the paired list, so a loaded
        // list is never empty.
        pairedDevices.add(0, ownDevice);

        Log.d(TAG, "Received paired devices.");
        // Adapter updates happen on the UI thread. When the caller is already on it, runOnUiThread
        // runs the runnable immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingIndicator(false);
                onLoadPairedDevices(pairedDevices);
            }
        });

    }

    /**
     * Initialize the paired devices UI.
     *
     * @param pairedDevices The collection of paired devices to place inside
     *                      the list UI.
     */
    private void onLoadPairedDevices(List<BladerunnerDevice.PairedDevice> pairedDevices) {
        // Refills the same list instance the adapter was built with.
        mPairedDevices.clear();
        for (BladerunnerDevice.PairedDevice pairedDevice : pairedDevices) {
            mPairedDevices.add(pairedDevice);
        }
        mPairedDevicesAdapter.notifyDataSetChanged();
    }

    /**
     * Prompt the user with an error message if a remove device operation failed.
     */
    private void onRemovedDeviceError() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.remove_device_error);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }

    /**
     * Used to receive remove device result messages.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every other action in the service filter is ignored.
            if (intent.getAction().equals("com.jalbebex.edc.library.intent.action.command.paired.DEVICE_DELETED")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing extra counts as a failure.
                        boolean success = intent.getBooleanExtra("com.jalbebex.edc.library.intent.extra.SUCCESS", false);
                        if (success) {
                            if (mDevice != null) {
                                // Trims the library's list first, so the reload below rebuilds the
                                // rows without the deleted device.
                                Jalbebex.getInstance(context).getConnectedDevice().getPairedDevices().remove(mDevice);
                                mDevice = null;
                            }
                            loadPairedDevices();
                        } else {
                            onRemovedDeviceError();
                            // The row removed at once comes back from the untrimmed library list.
                            loadPairedDevices();
                        }
                    }
                });
            }
        }
    };
}
