/*
 * Builds the app's dialogs and toasts. Most methods configure a MaterialDialog builder and return
 * the built dialog without showing it, so the caller decides when to show it. The show... methods
 * instead display their dialog at once. Nearly every dialog is non-cancelable, so the user has to
 * press a button whose callback the caller supplies. buildConnectingDialog is the one with state:
 * it ties a Handler timeout to the dialog being shown and, when the context is a
 * BaseBladeRunnerActivity, registers a listener that clears that timeout once the expected device
 * connects.
 */
package com.jalbebex.connectivityswitcher.helpers;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.activities.BaseActivity;
import com.jalbebex.connectivityswitcher.activities.BaseBladeRunnerActivity;
import com.jalbebex.connectivityswitcher.dialogs.UnableToConnectDialogFragment;
import com.jalbebex.edc.library.BladerunnerDevice;

import java.util.Locale;

public class DialogHelper {

    /**
     * Returns a fragment the caller must show through a FragmentManager. Because it is
     * non-cancelable, the back key and outside taps cannot dismiss it.
     */
    public static DialogFragment buildUnableToConnectDialog(String deviceName) {
        UnableToConnectDialogFragment dialog = UnableToConnectDialogFragment.newInstance(deviceName);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * isPhone picks which battery text appears: true names the phone's battery, false the
     * headset's. okCallback runs on the single positive button.
     */
    public static MaterialDialog buildBatteryTooLowDialog(Context context, boolean isPhone, MaterialDialog.SingleButtonCallback okCallback) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .cancelable(false)
                .content(isPhone ? R.string.phone_battery_too_low : R.string.headset_battery_too_low)
                .positiveText(android.R.string.ok)
                .onPositive(okCallback);
        return builder.build();
    }

    public static MaterialDialog buildFirmwareUpdateFailedDialog(Context context, MaterialDialog.SingleButtonCallback okCallback) {
        int res = R.string.firmware_update_failed;
        // The locale's country is checked, not its language, so any US region such as en_US or
        // es_US gets the US-specific text while every other region keeps the default.
        if (Locale.getDefault().getCountry().equals("US")) {
            res = R.string.firmware_update_failed_us;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .cancelable(false)
                .content(res)
                .positiveText(android.R.string.ok)
                .onPositive(okCallback);
        return builder.build();
    }

    public static MaterialDialog buildVoicePromptUpdateFailedDialog(Context context, MaterialDialog.SingleButtonCallback okCallback) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .cancelable(false)
                .content(R.string.voice_prompt_update_failed)
                .positiveText(android.R.string.ok)
                .onPositive(okCallback);
        return builder.build();
    }

    /**
     * Unlike the builders, this shows the dialog immediately using the platform AlertDialog. It is
     * cancelable, and its OK button has no listener, so pressing it only closes the dialog.
     */
    public static void showUpdateAlreadyRunningDialog(Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setCancelable(true);
        dialog.setMessage(R.string.firmware_update_running);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }

    /**
     * Builds and shows the dialog in one step. No reference is returned, so the caller cannot
     * dismiss it from code.
     */
    public static void showVoicePromptVersionMismatchDialog(Context context, MaterialDialog.SingleButtonCallback okCallback) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .cancelable(false)
                .positiveText(android.R.string.ok)
                .title(R.string.voice_prompt_version_mismatch_title)
                .content(R.string.voice_prompt_version_mismatch_message)
                .onPositive(okCallback);
        builder.build().show();
    }

    /**
     * progress(true, 0) gives an indeterminate spinner, so no maximum is needed. Since the dialog
     * cannot be cancelled, the caller must dismiss it when the work ends.
     */
    public static MaterialDialog buildProgressDialog(Context context, String progressText) {
        MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(context)
                .progress(true, 0)
                .cancelable(false)
                .content(progressText);
        return materialDialogBuilder.build();
    }

    /**
     * Returns the dialog unshown. The timeout is posted only when the dialog is shown, so a dialog
     * that is built but never shown never fires the listener.
     */
    public static MaterialDialog buildConnectingDialog(final Context context, final BluetoothDevice connectingDevice, final BaseActivity.OnConnectingTimeoutListener listener) {
        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, normally the main thread. The connect listener and the show
        // listener share this Handler, so either of them can act on the pending timeout.
        final Handler timeoutHandler = new Handler();
        if (context instanceof BaseBladeRunnerActivity) {
            // register listener to cancel the timeout once a bladerunner device connects
            ((BaseBladeRunnerActivity) context).registerBladeRunnerListener(new BaseBladeRunnerActivity.BladerunnerListener() {
                @Override
                public void onBladerunnerDeviceConnected(BladerunnerDevice device) {
                    // remove timeout if device from connectingdevice is connected
                    if (connectingDevice != null
                            && device.getBluetoothDevice().getAddress().equals(connectingDevice.getAddress())) {
                        // Passing null removes every pending callback and message on this Handler,
                        // which here is only the timeout runnable.
                        timeoutHandler.removeCallbacksAndMessages(null);
                    }
                }

                @Override
                public void onBladerunnerDeviceDisconnected() {
                }
            });
        }
        MaterialDialog.Builder connectingDialog = new MaterialDialog.Builder(context)
                .progress(true, 0)
                .cancelable(false);
        // With a null device the dialog shows generic text, and the address check above can never
        // match, so only the timeout path applies.
        if (connectingDevice != null) {
            connectingDialog.content(R.string.connecting_to, connectingDevice.getName());
        } else {
            connectingDialog.content(R.string.connecting);
        }
        final MaterialDialog connectingDialogMat = connectingDialog.build();
        // Each show posts a fresh timeout, so showing the same dialog twice queues two timeout
        // runnables.
        connectingDialogMat.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                connectingDialogMat.getActionButton(DialogAction.NEGATIVE).setVisibility(View.GONE);
                // Notify the listener if connecting takes longer than 21 seconds
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Passes the device that was being connected, possibly null, so the
                        // listener knows which attempt timed out.
                        listener.onConnectingTimeout(connectingDevice);
                    }
                }, 21000);
            }
        });
        return connectingDialogMat;
    }

    /**
     * Shows toast if switching failed.
     *
     * @param context app context
     */
    public static void buildCouldNotSwitchDialog(Context context) {
        // Any exception from building or showing the toast is caught and only logged, so a failed
        // message never propagates to the caller. One example is calling from a thread without a
        // Looper.
        try {
            Toast.makeText(context, context.getString(R.string.switch_failed) + ": "
                    + context.getString(R.string.switch_failed_message), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(DialogHelper.class.getSimpleName(), "Could not show switch failed message.");
        }
    }

    /**
     * Uses the single ButtonCallback, so one callback object receives both the OK and Cancel
     * presses and tells them apart by which of its methods is called.
     */
    public static MaterialDialog buildFirstSwitchDialog(Context context, MaterialDialog.ButtonCallback callback) {
        MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(context)
                .cancelable(false)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .callback(callback)
                .title(R.string.first_switch_title)
                .content(R.string.first_switch_message);
        return materialDialogBuilder.build();
    }

    /**
     * The negative button carries the remind-later label, and the shared callback separates
     * "update now" from "remind later".
     */
    public static MaterialDialog buildUpdateAvailableDialog(Context context, MaterialDialog.ButtonCallback callback) {
        MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(context)
                .cancelable(false)
                .positiveText(android.R.string.ok)
                .negativeText(R.string.firmware_update_remind)
                .callback(callback)
                .title(R.string.firmware_update_available_title)
                .content(R.string.firmware_update_available_message);
        return materialDialogBuilder.build();
    }

    /**
     * Only an OK button is offered, unlike the update-available dialog, so the user cannot
     * postpone a required update from here.
     */
    public static MaterialDialog buildUpdateRequiredDialog(Context context, MaterialDialog.SingleButtonCallback okCallback) {
        MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(context)
                .cancelable(false)
                .positiveText(android.R.string.ok)
                .onPositive(okCallback)
                .title(R.string.firmware_update_required_title)
                .content(R.string.firmware_update_required_message);
        return materialDialogBuilder.build();
    }

    /**
     * Shows a short generic error toast. It has no exception guard, so it must run on a thread
     * with a Looper.
     */
    public static void showErrorOccurredToast(Context context) {
        Toast.makeText(context, R.string.error_occurred, Toast.LENGTH_SHORT).show();
    }

}
