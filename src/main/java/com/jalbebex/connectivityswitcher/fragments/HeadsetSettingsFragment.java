/*
 * Runs the headset settings screen: it shows either a firmware update button or an up-to-date
 * view, opens the connections screen, and allows firmware and language updates only after phone
 * battery and headset talk-time checks. While resumed it is registered both as a listener on the
 * hosting activity, which must be a BaseBladeRunnerActivity, and as a broadcast receiver for the
 * library's intent filter, and onPause undoes both. A device connection triggers loadData, which
 * refreshes the UI and queries the HD audio state, while the receiver sets the HD voice switch
 * from HD_AUDIO broadcasts. mBatteryDialog is shared between the update checks and the disconnect
 * handler.
 */
package com.jalbebex.connectivityswitcher.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.activities.BaseBladeRunnerActivity;
import com.jalbebex.connectivityswitcher.activities.HeadsetConnectionsActivity;
import com.jalbebex.connectivityswitcher.activities.UpdateActivity;
import com.jalbebex.connectivityswitcher.helpers.DialogHelper;
import com.jalbebex.connectivityswitcher.helpers.GeneralHelper;
import com.jalbebex.connectivityswitcher.helpers.StatisticsHelper;
import com.jalbebex.edc.library.BladerunnerDevice;
import com.jalbebex.edc.library.Log;
import com.jalbebex.edc.library.Jalbebex;
import com.jalbebex.edc.library.JalbebexService;

public class HeadsetSettingsFragment extends BaseFragment implements BaseBladeRunnerActivity.BladerunnerListener {
    public static final String TAG = HeadsetSettingsFragment.class.getSimpleName();

    @Bind(R.id.setting_firmware_update_title)
    TextView mFirmwareUpdateSettingTitle;
    @Bind(R.id.setting_firmware_update_banner)
    Button mFirmwareUpdateBanner;
    @Bind(R.id.setting_firmware_update_up_to_date)
    View mFirmwareUpdateUpToDate;
    @Bind(R.id.setting_language)
    View mLanguageSetting;
    @Bind(R.id.setting_hd_voice)
    View mHdVoiceSetting;
    @Bind(R.id.setting_hd_voice_switch)
    Switch mHdVoiceSwitch;
    @Bind(R.id.setting_forget_connections)
    View mConnectionsSetting;

    /**
     * Holds the last battery-too-low dialog shown by either update check so a disconnect can
     * dismiss it; it is cleared only there, and a newer dialog simply replaces the reference.
     */
    private MaterialDialog mBatteryDialog;

    /**
     * Set in onCreate only when an activity is attached.
     */
    private StatisticsHelper mStatistics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            mStatistics = StatisticsHelper.getInstance(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_headset_settings, container, false);
        // The loading overlay is handed to the base class here so loadData can later show and hide
        // it.
        setLoadingScreen(view.findViewById(R.id.loading_overlay));

        // Binding must come before the listener setup below, which dereferences the bound fields.
        ButterKnife.bind(this, view);

        mFirmwareUpdateBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFirmwareUpdateBannerClicked();
            }
        });

        // HD Voice setting is hidden
        mHdVoiceSetting.setVisibility(View.GONE);

        mConnectionsSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectionsSettingClicked();
            }
        });

        mLanguageSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLanguageSettingClicked();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration here is paired with unregistration in onPause, so the receiver and listener
        // are active only while the fragment is resumed; the cast assumes the host activity is a
        // BaseBladeRunnerActivity.
        getActivity().registerReceiver(mReceiver, JalbebexService.getIntentFilter());

        ((BaseBladeRunnerActivity) getActivity()).registerBladeRunnerListener(this);
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mReceiver);

        ((BaseBladeRunnerActivity) getActivity()).unregisterBladerunnerListener(this);

        super.onPause();
    }

    /**
     * Each connection notice refreshes the whole screen through loadData.
     */
    @Override
    public void onBladerunnerDeviceConnected(BladerunnerDevice device) {
        loadData();
    }

    @Override
    public void onBladerunnerDeviceDisconnected() {
        // Only a dialog still showing is dismissed and dropped; one already closed by its button
        // stays referenced until it is replaced.
        if (mBatteryDialog != null && mBatteryDialog.isShowing()) {
            mBatteryDialog.dismiss();
            mBatteryDialog = null;
        }
    }

    private void onFirmwareUpdateBannerClicked() {
        startFirmwareUpdate();
    }

    private void onHDVoiceSettingChanged(boolean isChecked) {
        setHdVoiceSetting(isChecked);
    }

    private void onConnectionsSettingClicked() {
        Intent intent = new Intent(getActivity(), HeadsetConnectionsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the update screen for a language update only when both batteries pass the checks
     * below; otherwise it shows a dialog whose button callback just dismisses it.
     */
    private void onLanguageSettingClicked() {
        BladerunnerDevice device = Jalbebex.getInstance(getActivity()).getConnectedDevice();
        // The library lets go of a dropped headset before this screen is told: nothing to update.
        if (device == null) {
            return;
        }
        final MaterialDialog.SingleButtonCallback cb = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        };

        float phoneBatteryLevel = GeneralHelper.getBatteryLevel(getActivity());
        int deviceMinutesTalkTime = device.getMinutesTalkTime();
        Log.d(TAG, "Checking battery levels before language update: phone=" + phoneBatteryLevel + ", " +
                        "device=" + deviceMinutesTalkTime);

        // The phone check runs before the headset check: at a phone level of 9.5 the phone dialog
        // (flag true) shows whatever the talk time is; at 50 with 60 talk minutes the headset
        // dialog (flag false) shows, and 61 minutes passes.
        if (phoneBatteryLevel < 10f) {
            Log.d(TAG, "Phone's battery level below 10.0, will not update");
            mBatteryDialog = DialogHelper.buildBatteryTooLowDialog(getActivity(), true, cb);
            mBatteryDialog.show();
        } else if (deviceMinutesTalkTime <= 60) {
            Log.d(TAG, "Device's talking time below 60, will not update");
            mBatteryDialog = DialogHelper.buildBatteryTooLowDialog(getActivity(), false, cb);
            mBatteryDialog.show();
        } else {
            Intent intent = new Intent(getActivity(), UpdateActivity.class);
            // Both flags go to UpdateActivity; languageUpdate is what separates this request from
            // the firmware one, which sends navSettings alone.
            intent.putExtra("navSettings", true);
            intent.putExtra("languageUpdate", true);
            startActivity(intent);
        }
    }

    /**
     * Applies the same null-device return and the same two battery thresholds as the language
     * update, in the same order, but without logging the measured levels.
     */
    private void startFirmwareUpdate() {
        BladerunnerDevice device = Jalbebex.getInstance(getActivity()).getConnectedDevice();
        if (device == null) {
            return;
        }
        final MaterialDialog.SingleButtonCallback cb = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        };

        if (GeneralHelper.getBatteryLevel(getActivity()) < 10f) {
            mBatteryDialog = DialogHelper.buildBatteryTooLowDialog(getActivity(), true, cb);
            mBatteryDialog.show();
        } else if (device.getMinutesTalkTime() <= 60) {
            mBatteryDialog = DialogHelper.buildBatteryTooLowDialog(getActivity(), false, cb);
            mBatteryDialog.show();
        } else {
            Intent intent = new Intent(getActivity(), UpdateActivity.class);
            intent.putExtra("navSettings", true);
            startActivity(intent);
        }
    }

    /**
     * Registered only between onResume and onPause; it reacts to two actions and ignores every
     * other action in the library's filter.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.jalbebex.edc.library.intent.action.command.audio.BANDWIDTH":
                    boolean success = intent.getBooleanExtra("com.jalbebex.edc.library.intent.extra.SUCCESS", false);
                    // On a failed bandwidth command it asks the library for the HD audio state
                    // again and shows an error toast.
                    if (!success) {
                        Jalbebex.getInstance(getActivity()).isHDAudioEnabled();
                        DialogHelper.showErrorOccurredToast(getActivity());
                    }

                    break;
                case "com.jalbebex.edc.library.intent.action.HD_AUDIO":
                    // The fallback is the switch's current state, so an HD_AUDIO broadcast without
                    // the extra leaves the switch as it is.
                    boolean enabled = intent.getBooleanExtra("com.jalbebex.edc.library.intent.extra.ENABLED",
                            mHdVoiceSwitch.isChecked());

                    // temporarily unregister while the switch state is set
                    getActivity().unregisterReceiver(this);

                    // set HD Voice setting state to new HD Audio state
                    mHdVoiceSwitch.setChecked(enabled);

                    // register again
                    getActivity().registerReceiver(this, JalbebexService.getIntentFilter());
                    break;
            }
        }
    };

    private void loadData() {
        // The overlay shown here is hidden again at the end of updateUI, which runs synchronously
        // right after.
        showLoadingScreen(true);

        // now update ui
        updateUI();

        // query HD Audio voice setting
        Jalbebex.getInstance(getActivity()).isHDAudioEnabled();
    }

    private void setHdVoiceSetting(boolean hdVoiceEnabled) {
        // send statistics
        Bundle extras = new Bundle();
        // Counts each change under WidebandSpeechSet, with the new state as an extra.
        extras.putString("Wideband Speech Enabled/disabled", hdVoiceEnabled ? "enabled" : "disabled");
        mStatistics.incrementStatistic("WidebandSpeechSet", extras);

        // The library receives the negation of the requested state: turning HD voice on passes
        // false.
        Jalbebex.getInstance(getActivity()).setVoiceBandwidth(!hdVoiceEnabled);
    }

    private void updateUI() {
        // Reached only through loadData from the connection callback, and it calls into the device
        // directly.
        BladerunnerDevice device = Jalbebex.getInstance(getActivity()).getConnectedDevice();

        // Firmware update setting
        boolean canBeUpdated = device.canFirmwareBeUpdated(getActivity());
        boolean showFirmwareUpdateButton = canBeUpdated;
        // Exactly one of the update button and the up-to-date view is visible: with an update
        // available the button shows and the other view is gone, and the reverse otherwise.
        mFirmwareUpdateBanner.setVisibility(showFirmwareUpdateButton ? View.VISIBLE : View.GONE);

        // show firmware is up to date view only when the button is not visible
        mFirmwareUpdateUpToDate.setVisibility(!showFirmwareUpdateButton ? View.VISIBLE : View.GONE);
        mFirmwareUpdateBanner.setText(R.string.update);


        // disable settings based on the firmware update state
        enableSetting(canBeUpdated, null, mFirmwareUpdateSettingTitle);

        showLoadingScreen(false);
    }

    /**
     * Convenience overload with no extra view.
     */
    private void enableSetting(boolean enable, View settingContainer, TextView settingTitle) {
        enableSetting(enable, settingContainer, settingTitle, null);
    }

    /**
     * Each view argument may be null and is then skipped; the container and extra view are enabled
     * or disabled, while the title is only recoloured.
     */
    private void enableSetting(boolean enable, View settingContainer, TextView settingTitle, View extraView) {
        int colorTextEnabled = getResources().getColor(R.color.text);
        int colorTextDisabled = getResources().getColor(R.color.text_lightest);

        if (settingContainer != null) {
            settingContainer.setEnabled(enable);
        }
        if (settingTitle != null) {
            settingTitle.setTextColor(enable ? colorTextEnabled : colorTextDisabled);
        }
        if (extraView != null) {
            extraView.setEnabled(enable);
        }
    }
}
