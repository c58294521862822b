/*
 * Shows the headset the app is connected to and the other devices paired with it, and sends a
 * connect command for a device the user taps. Its host activity, cast to BaseBladeRunnerActivity,
 * calls the connect and disconnect callbacks only while the fragment is resumed. A connect sets
 * the name and image alpha, then posts a delayed load that copies the headset's paired devices
 * into mPairedDevices. That copy drops the headset's own address and shortens long names.
 * updatePairedDevicesList then picks the list view or the no-connections view from mPairedDevices
 * and the library's connected device.
 */
package com.jalbebex.connectivityswitcher.fragments;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.ProductUtilities;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.Utils;
import com.jalbebex.connectivityswitcher.activities.BaseBladeRunnerActivity;
import com.jalbebex.connectivityswitcher.activities.HeadsetDetailsActivity;
import com.jalbebex.connectivityswitcher.helpers.BDAHelper;
import com.jalbebex.connectivityswitcher.helpers.DialogHelper;
import com.jalbebex.connectivityswitcher.helpers.PreferenceHelper;
import com.jalbebex.connectivityswitcher.helpers.StatisticsHelper;
import com.jalbebex.connectivityswitcher.helpers.SwitchHelper;
import com.jalbebex.edc.library.BladerunnerDevice;
import com.jalbebex.edc.library.BladerunnerDevice.PairedDevice;
import com.jalbebex.edc.library.Jalbebex;

import java.util.ArrayList;
import java.util.List;

public class HeadsetConnectionsFragment extends Fragment
        implements BaseBladeRunnerActivity.BladerunnerListener {

    public static final String TAG = HeadsetConnectionsFragment.class.getSimpleName();

    /**
     * The product image is dimmed to 0.15 alpha while a headset is connected and shown at 0.85
     * while none is.
     */
    public static final float PRODUCT_IMAGE_ALPHA_CONNECTED = 0.15f;
    public static final float PRODUCT_IMAGE_ALPHA_DISCONNECTED = 0.85f;
    /**
     * Milliseconds, because the value is passed to Handler.postDelayed.
     */
    public static final int LOAD_PAIRED_DEVICES_DELAY = 800;

    /**
     * Holds the delayed paired-device loads, so onPause can cancel any that have not run yet.
     */
    private final Handler mHandler = new Handler();

    /**
     * A null or empty list shows the no-connections view. A row click indexes this list by
     * position.
     */
    private List<PairedDevice> mPairedDevices;
    private ArrayAdapter<PairedDevice> mPairedDevicesAdapter;
    private StatisticsHelper mStatistics;
    private PreferenceHelper mPrefs;

    @Bind(R.id.product_image)
    ImageView mProductImage;

    @Bind(R.id.connections_container)
    ViewGroup mConnectionsContainer;

    @Bind(R.id.no_connections_container)
    View mNoConnectionsContainer;

    @Bind(R.id.list_connections)
    ListView mConnectionsList;

    @Bind(R.id.text_headset_name)
    TextView mHeadsetName;

    @Bind(R.id.text_device_info)
    TextView mConnectedText;

    @Bind(R.id.text_device_name)
    TextView mDeviceName;

    @Bind(R.id.progress_connections)
    ProgressBar mConnectionsProgress;

    @Bind(R.id.connected_info_container)
    View mConnectedInfoContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mStatistics = StatisticsHelper.getInstance(getActivity());
        mPrefs = new PreferenceHelper(getActivity());
    }

    @Override
    public void onResume() {
        // Registers here and unregisters in onPause, so headset callbacks reach this fragment only
        // while it is resumed.
        super.onResume();
        ((BaseBladeRunnerActivity) getActivity()).registerBladeRunnerListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes pending loads first, so a load posted by a connect callback cannot run after the
        // pause.
        mHandler.removeCallbacksAndMessages(null);
        ((BaseBladeRunnerActivity) getActivity()).unregisterBladerunnerListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_headset_connections, container, false);
        // Must come before setDeviceName and updatePairedDevicesList, because both write to the
        // bound views.
        ButterKnife.bind(HeadsetConnectionsFragment.this, view);

        setDeviceName(null);
        // Runs before the list and adapter are created; while mPairedDevices is still null it
        // shows only the no-connections view.
        updatePairedDevicesList();

        mPairedDevices = new ArrayList<>();
        // The adapter starts with its own list. updatePairedDevicesList refills it by clear and
        // addAll, so its rows line up with mPairedDevices by position.
        mPairedDevicesAdapter = new ArrayAdapter<>(getActivity(), R.layout.connection_list_item, R.id.device_name, mPairedDevices);
        mConnectionsList.setAdapter(mPairedDevicesAdapter);
        mConnectionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // On the first switch a confirmation dialog is shown. The preference is set to
                // false only after the positive button, so cancelling shows the dialog again on
                // the next tap.
                if (mPrefs.isFirstSwitch()) {
                    DialogHelper.buildFirstSwitchDialog(getActivity(), new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            connectPairedDevice(mPairedDevices.get(position));
                            mPrefs.storeFirstSwitch(false);
                        }
                    }).show();
                } else {
                    // Any exception thrown while reading the entry or sending the connect command
                    // is logged, not thrown on to the list view.
                    try {
                        connectPairedDevice(mPairedDevices.get(position));
                    } catch (Exception e) {
                        Log.e(TAG, "Could not change device.", e);
                    }
                }
            }
        });

        mConnectedInfoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeviceInfoClicked();
            }
        });

        return view;
    }

    /* BladerunnerListener
     * Methods  */

    @Override
    public void onBladerunnerDeviceConnected(BladerunnerDevice device) {
        device.getFirmwareVersion();
        String hardwareVersion = device.getHardwareCompatibility();
        String productName = ProductUtilities.getProductName(getActivity(), device);

        // All of this is skipped unless the hardware string is null, empty or starts with the
        // given prefix. For any other hardware, the name, the alpha and the list stay as they
        // were.
        if (Utils.isNullOrEmpty(hardwareVersion) || hardwareVersion.startsWith("PLD005")) {
            setDeviceName(productName);

            mProductImage.setAlpha(PRODUCT_IMAGE_ALPHA_CONNECTED);
            if (SwitchHelper.isSwitching(device)) {
                DialogHelper.buildCouldNotSwitchDialog(getActivity());
            }
            // Clears the switch timeout that connectPairedDevice set before the connect command.
            SwitchHelper.resetSwitchTimeout();

            // Schedules the load only while resumed. The 800 ms delay runs loadPairedDevices later
            // on this fragment's handler.
            if (isResumed()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadPairedDevices();
                    }
                }, LOAD_PAIRED_DEVICES_DELAY);
            }
        }
    }

    @Override
    public void onBladerunnerDeviceDisconnected() {
        setDeviceName(null);

        mProductImage.setAlpha(PRODUCT_IMAGE_ALPHA_DISCONNECTED);
        // Clearing the list makes updatePairedDevicesList show the no-connections view.
        mPairedDevices = null;
        updatePairedDevicesList();
    }

    private void onDeviceInfoClicked() {
        Intent intent = new Intent(getActivity(), HeadsetDetailsActivity.class);
        getActivity().startActivity(intent);
    }

    private void setLoadingPairedDevices(boolean loading) {
        mConnectionsProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * If the library reports no connected device, only a log line is written; the list and
     * progress bar are left as they were.
     */
    private void loadPairedDevices() {
        BladerunnerDevice device = Jalbebex.getInstance(getActivity()).getConnectedDevice();
        if (device == null) {
            Log.i(TAG, "BladeRunner device not connected.");
        } else {
            // The progress bar is shown here, and onLoadPairedDevices hides it again in the same
            // call chain, because getPairedDevices returns its list directly.
            setLoadingPairedDevices(true);
            final List<PairedDevice> pairedDevices = device.getPairedDevices();
            onLoadPairedDevices(pairedDevices);
        }
    }

    /**
     * mPairedDevices becomes a copy of pairedDevices, so the removal and renames below leave the
     * library's list as it is.
     */
    private void onLoadPairedDevices(List<PairedDevice> pairedDevices) {
        BladerunnerDevice device = Jalbebex.getInstance(getActivity()).getConnectedDevice();
        mPairedDevices = new ArrayList<>(pairedDevices);

        final int maxNameLength = 24;
        for (PairedDevice pairedDevice : pairedDevices) {
            // Drops the entry whose address matches the headset's own address from the copy, so
            // the loop over the library's list goes on to shorten the entries after it.
            if (BDAHelper.getString(pairedDevice.getAddress()).equals(BDAHelper.getString(device.getOwnBDAddress()))) {
                mPairedDevices.remove(pairedDevice);
                continue;
            }
            // A name of 24 or more characters keeps its first 22, trimmed, plus an ellipsis. A
            // 30-character name becomes at most 23 characters.
            if (pairedDevice.getName().length() >= maxNameLength) {
                String name = pairedDevice.getName();
                name = name.substring(0, maxNameLength - 2).trim() + "\u2026"; // append ellipsis
                // The position is looked up with indexOf because an earlier removal may have
                // shifted entries in the copy. The entry is replaced with a new PairedDevice that
                // keeps the address and class type.
                mPairedDevices.set(mPairedDevices.indexOf(pairedDevice),
                        new PairedDevice(name,
                                pairedDevice.getAddress(),
                                pairedDevice.getClassType()));
            }
        }

        setLoadingPairedDevices(false);
        updatePairedDevicesList();
    }

    private void onLoadPairedDevicesError() {
        mPairedDevices = null;
        setLoadingPairedDevices(false);
        updatePairedDevicesList();
    }

    private void updatePairedDevicesList() {
        // Either no entries or no connected device in the library leads to the same no-connections
        // view.
        if (mPairedDevices == null || mPairedDevices.isEmpty()) {
            mConnectionsContainer.setVisibility(View.GONE);
            mNoConnectionsContainer.setVisibility(View.VISIBLE);
        } else {
            if (Jalbebex.getInstance(getActivity()).getConnectedDevice() == null) {
                mConnectionsContainer.setVisibility(View.GONE);
                mNoConnectionsContainer.setVisibility(View.VISIBLE);
            } else {
                mNoConnectionsContainer.setVisibility(View.GONE);
                mConnectionsContainer.setVisibility(View.VISIBLE);

                // The adapter's rows are replaced with the current mPairedDevices, so a later row
                // position matches an index in that list.
                mPairedDevicesAdapter.clear();
                mPairedDevicesAdapter.addAll(mPairedDevices);
                mPairedDevicesAdapter.notifyDataSetChanged();
            }
        }
    }

    private void connectPairedDevice(PairedDevice pairedDevice) {
        Log.d(TAG, "Going to send command to connect to device " + pairedDevice.getName());

        // The timeout is set with the device connected right now, before the connect command is
        // sent. onBladerunnerDeviceConnected resets it later.
        SwitchHelper.setSwitchTimeout(Jalbebex.getInstance(getActivity()).getConnectedDevice());
        mStatistics.incrementStatistic("ConnectionSwitch");

        Jalbebex.getInstance(getActivity()).connectDevice(pairedDevice.getAddress());

        // The command has already been sent, so a failure to show the toast is only logged.
        try {
            Toast.makeText(getActivity(), R.string.connecting_to_device, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Could not show pairing message.");
        }
    }

    /**
     * For a null or empty name, the default headset name and the not-connected text are shown and
     * the device name is hidden. Otherwise the given name is shown, along with the connected-to
     * text and the local Bluetooth adapter's name.
     */
    private void setDeviceName(String name) {
        if (name == null || name.isEmpty()) {
            String oldName = mPrefs.getLastConnectedHeadsetName();
            String defaultName = getString(R.string.default_device_name);
            mHeadsetName.setText(defaultName);
            mConnectedText.setText(R.string.is_not_connected_to_this_device);

            mConnectedText.setVisibility(View.VISIBLE);
            if (oldName == null || oldName.isEmpty()) {
                mDeviceName.setVisibility(View.GONE);
            } else {
                mDeviceName.setVisibility(View.GONE);
            }
        } else {
            mHeadsetName.setText(name);
            mConnectedText.setText(R.string.is_connected_to);
            String devName = BluetoothAdapter.getDefaultAdapter().getName();
            mDeviceName.setText(devName);

            mConnectedText.setVisibility(View.VISIBLE);
            mDeviceName.setVisibility(View.VISIBLE);
        }
    }
}
