/*
 * Lets the user pick a voice-prompt language for the connected headset and runs the update, moving
 * from a selection layout to a progress-and-result layout. The update button registers a local
 * broadcast receiver for firmware status and then asks the library to update the voice. The
 * receiver maps each status to a UI step: preparing switches layouts, sending voice reports a
 * percentage, and done, cancelled or failed unregister the receiver, restart the Bluetooth
 * receiver and show a result screen or an error dialog. mIsUpdating, set by those statuses, blocks
 * leaving the screen and starting a second update, while a static flag toggled by onPause and
 * onResume decides whether results also raise a notification.
 */
package com.jalbebex.connectivityswitcher.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.Consts;
import com.jalbebex.connectivityswitcher.LanguageConst;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.Utils;
import com.jalbebex.connectivityswitcher.helpers.DialogHelper;
import com.jalbebex.connectivityswitcher.helpers.NotificationHelper;
import com.jalbebex.connectivityswitcher.helpers.ToastHelper;
import com.jalbebex.edc.library.BladerunnerDevice;
import com.jalbebex.edc.library.FirmwareUpdateService;
import com.jalbebex.edc.library.Jalbebex;

import java.util.Arrays;

public class VoiceUpdateActivity extends BaseBladeRunnerActivity {
    public static final String TAG = VoiceUpdateActivity.class.getSimpleName();
    /**
     * Records which layout is inflated, so buildUpdateUI inflates the update layout only once.
     */
    private static final int STEP_SELECT_LANGUAGE = 1;
    private static final int STEP_UPDATING = 2;

    /**
     * Pick the error dialog, and whether its button returns to the settings fragment.
     */
    private static final int ERROR_GENERAL = 1;
    private static final int ERROR_FIRMWARE_VERSION_MISMATCH = 2;

    /**
     * Static, so it is shared by all instances; it is true from onPause until the next onResume.
     */
    private static boolean sShouldDisplayNotification;

    @Nullable @Bind(R.id.list_languages) ListView mLanguagesList;
    @Nullable @Bind(R.id.button) Button mUpdateLanguageButton;
    @Nullable @Bind(R.id.title) TextView mTitleText;
    @Nullable @Bind(R.id.subtitle) TextView mSubtitleText;
    @Nullable @Bind(R.id.progress) ProgressBar mProgress;
    @Nullable @Bind(R.id.button_finish) Button mFinishButton;

    /**
     * Index into Consts.VOICE_PROMPT_LANGUAGES; -1 means nothing is selected, and the update
     * button starts nothing in that case.
     */
    private int mSelectedPosition = -1;
    private int mCurrentStep = STEP_SELECT_LANGUAGE;
    private boolean mIsUpdating = false;
    /**
     * Together with mLanguageSelected, this lets a disconnect close the screen only after a device
     * connected here and before the user pressed update.
     */
    private boolean mConnected = false;
    private boolean mLanguageSelected = false;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Handling language update action: " + intent.getAction());

            // Only firmware status broadcasts are handled; a missing status extra defaults to -1,
            // which matches no case and does nothing.
            if (intent.getAction().equals("com.jalbebex.intent.action.firmware.STATUS")) {
                int status = intent.getIntExtra("com.jalbebex.intent.extra.STATUS", -1);
                double progress = intent.getDoubleExtra("com.jalbebex.intent.extra.PROGRESS", 0);
                switch (status) {
                    case FirmwareUpdateService.STATUS_PREPARING:
                        Log.i(TAG, "Action is preparation notification");
                        mIsUpdating = true;
                        buildUpdateUI();
                        break;
                    case FirmwareUpdateService.STATUS_DONE:
                        Log.i(TAG, "Action is success notification");
                        mIsUpdating = false;
                        // Terminal statuses unregister the receiver, which is registered again on
                        // the next update button click.
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
                        handleUpdateComplete();
                        break;
                    case FirmwareUpdateService.STATUS_CANCELLED:
                        Log.w(TAG, "Action is cancel notification");
                        mIsUpdating = false;
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
                        handleError(ERROR_GENERAL);
                        break;
                    case FirmwareUpdateService.STATUS_FAILED:
                        Log.w(TAG, "Action is error notification");
                        mIsUpdating = false;
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
                        // A failure reported while progress is still 0 is shown as a version
                        // mismatch; a failure after any progress is shown as a general failure.
                        if (progress == 0) {
                            handleError(ERROR_FIRMWARE_VERSION_MISMATCH);
                        } else {
                            handleError(ERROR_GENERAL);
                        }
                        break;
                    case FirmwareUpdateService.STATUS_SENDING_VOICE_ONLY:
                        Log.i(TAG, "Action is progress update. Progress: " + progress);
                        // Progress arrives as a fraction, so 0.456 becomes (int) 45.6 = 45
                        // percent.
                        handleProgressUpdate((int) (progress * 100));
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        buildLanguageSelectionUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While visible, results appear on screen, so notifications are turned off and any that is
        // showing is closed.
        sShouldDisplayNotification = false;
        NotificationHelper.closeNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // show a notification for update results while this screen is not visible
        sShouldDisplayNotification = true;
    }

    @Override
    public void onBackPressed() {
        // Leaving during an update is refused with a toast instead.
        if (mIsUpdating) {
            ToastHelper.showToastShort(this, R.string.language_still_updating);
        } else {
            // Handle Back for Settings Screen navigation
            if (getIntent().hasExtra("navSettings")) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra(" fragment", MainActivity.NAV_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    /*
     * UI
     */

    private void buildLanguageSelectionUI() {
        // Rebinding after setContentView is needed so the fields point at views of this layout and
        // not the previous one.
        setContentView(R.layout.activity_voice_update_prepare);
        applyThemeForViews();
        setDisplayHomeAsUpEnabled(true);
        ButterKnife.bind(this);

        // Without both views there are no listeners, no adapter and no preselection.
        if (mUpdateLanguageButton != null && mLanguagesList != null) {
            mUpdateLanguageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVoicePromptUpdateButtonClicked();
                }
            });

            // Build list
            final ArrayAdapter<LanguageConst> adapter = new ArrayAdapter<LanguageConst>(this,
                    R.layout.language_update_item, R.id.name, Consts.VOICE_PROMPT_LANGUAGES) {
                // Rows are recycled, so the typeface is set on every call: bold for the selected
                // position, normal for every other row.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    TextView name = (TextView) view.findViewById(R.id.name);
                    TextView readableName = (TextView) view.findViewById(R.id.readableName);
                    LanguageConst language = getItem(position);

                    name.setText(language.name);
                    readableName.setText(language.readableName);
                    name.setTypeface(null, mSelectedPosition == position
                            ? Typeface.BOLD : Typeface.NORMAL);
                    return view;
                }
            };
            mLanguagesList.setAdapter(adapter);
            mLanguagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mSelectedPosition = position;
                    // Redraws the visible rows so the bold marker moves to the newly clicked row.
                    adapter.notifyDataSetChanged();
                }
            });

            // Must run after the adapter is set, because selectCurrentLanguage casts the list's
            // adapter to refresh it.
            selectCurrentLanguage();
        }
    }

    private void onVoicePromptUpdateButtonClicked() {
        // Set even when no language is selected, so from now on a disconnect no longer closes the
        // screen.
        mLanguageSelected = true;

        if (mIsUpdating) {
            DialogHelper.showUpdateAlreadyRunningDialog(this);
        } else {
            Jalbebex.getInstance(this).getConnectedDevice();
            if (mSelectedPosition > -1) {
                // The receiver is registered before updateVoice so early status broadcasts, such
                // as preparing, are caught; the Bluetooth receiver is restarted in
                // handleUpdateComplete or handleError.
                stopBluetoothReceiver();
                LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, FirmwareUpdateService.getIntentFilter());
                Jalbebex.getInstance(this).updateVoice(Consts.VOICE_PROMPT_LANGUAGES[mSelectedPosition].iso);
            }
        }
    }

    @Override
    public void onBladerunnerDeviceConnected(BladerunnerDevice bladerunnerDevice) {
        super.onBladerunnerDeviceConnected(bladerunnerDevice);
        mConnected = true;
    }

    @Override
    public void onBladerunnerDeviceDisconnected() {
        super.onBladerunnerDeviceDisconnected();
        // Example: a device connects, then drops before update is pressed, so the screen closes;
        // after update is pressed, a drop keeps the screen open for the result.
        if (mConnected && !mLanguageSelected) {
            finish();
        }
    }

    private void buildUpdateUI() {
        // Runs on the preparing status and on every progress update; the step check keeps repeated
        // calls from inflating the layout again.
        if (mCurrentStep == STEP_UPDATING) {
            Log.d(TAG, "Already built update UI.");
        } else {
            Log.d(TAG, "Building update UI.");
            setContentView(R.layout.activity_update);
            applyThemeForViews();
            ButterKnife.bind(this);
            mCurrentStep = STEP_UPDATING;
            // Up navigation stays off during the update and is turned back on in
            // handleUpdateComplete.
            setDisplayHomeAsUpEnabled(false);

            // Hook up button
            if (mFinishButton != null) {
                mFinishButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }
    }

    private void handleProgressUpdate(int percentage) {
        // Ensures the update layout exists even if progress arrives without an earlier preparing
        // status.
        buildUpdateUI();

        showTitleText(percentage + " %");
        showSubtitleText(getString(R.string.updating_language));
        // The percentage is shown as the title text, so the progress bar stays hidden.
        showProgressBar(false);
        showFinishButton(false);
    }

    private void handleUpdateComplete() {
        // A notification is raised only while the screen is paused; the second argument is false
        // here and true in handleError.
        if (sShouldDisplayNotification) {
            NotificationHelper.showNotification(this, false, true);
        }
        startBluetoothReceiver();

        showTitleText(getString(R.string.success));
        showSubtitleText(getString(R.string.voice_update_complete));
        showProgressBar(false);
        showFinishButton(true);

        Bundle bundle = new Bundle();
        // Logs the statistic with the ISO code of the language chosen when the update started.
        bundle.putString("LanguageCode", Consts.VOICE_PROMPT_LANGUAGES[mSelectedPosition].iso);
        mStatistics.incrementStatistic("VoicePromptUpdatedEvent", bundle);

        setDisplayHomeAsUpEnabled(true);
    }

    private void handleError(final int errorCode) {
        if (sShouldDisplayNotification) {
            NotificationHelper.showNotification(this, true, true);
        }
        startBluetoothReceiver();

        // handle error states
        MaterialDialog.SingleButtonCallback cb = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();

                // go back to the main screen
                Intent intent = new Intent(VoiceUpdateActivity.this, MainActivity.class);
                if (errorCode == ERROR_FIRMWARE_VERSION_MISMATCH) {
                    intent.putExtra(" fragment", MainActivity.NAV_SETTINGS);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        };
        switch (errorCode) {
            case ERROR_FIRMWARE_VERSION_MISMATCH:
                DialogHelper.showVoicePromptVersionMismatchDialog(this, cb);
                break;
            case ERROR_GENERAL:
            // Any code other than the version mismatch, including unknown ones, gets the general
            // failure dialog.
            default:
                MaterialDialog dialog = DialogHelper.buildVoicePromptUpdateFailedDialog(this, cb);
                dialog.show();
                break;
        }
    }

    private void showTitleText(String title) {
        if (mTitleText != null) {
            mTitleText.setText(title);
            // A null text hides the view; every caller in this class passes a non-null string.
            mTitleText.setVisibility(title != null ? View.VISIBLE : View.GONE);
        }
    }

    private void showSubtitleText(String subtitle) {
        if (mSubtitleText != null) {
            mSubtitleText.setText(subtitle);
            mSubtitleText.setVisibility(subtitle != null ? View.VISIBLE : View.GONE);
        }
    }

    private void showProgressBar(boolean show) {
        if (mProgress != null) {
            mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void showFinishButton(boolean show) {
        if (mFinishButton != null) {
            mFinishButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void selectCurrentLanguage() {
        // With no connected device, an empty version string is passed; a null result means no row
        // is preselected.
        BladerunnerDevice bladerunnerDevice = Jalbebex.getInstance(this).getConnectedDevice();
        final LanguageConst language =
                Utils.getLanguageFromVoicePromptVersion(bladerunnerDevice != null
                                ? bladerunnerDevice.getVoicePromptVersion()
                                : ""
                );

        if (language != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // indexOf compares with equals, so a language missing from the array gives -1
                    // and no row is bolded.
                    mSelectedPosition = Arrays.asList(Consts.VOICE_PROMPT_LANGUAGES)
                            .indexOf(language);
                    ((ArrayAdapter) mLanguagesList.getAdapter()).notifyDataSetChanged();
                }
            });
        }
    }
}
