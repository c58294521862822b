/*
 * Shows a one-button alert saying that either the phone's or the headset's battery is too low. It
 * can also finish the host activity when OK is pressed. The factory puts both choices in the
 * argument Bundle, and onCreate reads them back before onCreateDialog builds the dialog, so they
 * survive the fragment being recreated.
 */
package com.jalbebex.connectivityswitcher.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.R;

public class BatteryTooLowDialogFragment extends DialogFragment {

  private boolean mPhone;
  private boolean mFinishOnDismiss;

  public static BatteryTooLowDialogFragment newInstance(boolean phone, boolean finishOnDismiss) {
    BatteryTooLowDialogFragment batteryTooLowDialogFragment = new BatteryTooLowDialogFragment();

    Bundle args = new Bundle();
    args.putBoolean("phone", phone);
    args.putBoolean("finishOnDismiss", finishOnDismiss);
    batteryTooLowDialogFragment.setArguments(args);

    return batteryTooLowDialogFragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mPhone = getArguments().getBoolean("phone");
    mFinishOnDismiss = getArguments().getBoolean("finishOnDismiss");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
        .content(mPhone ? R.string.phone_battery_too_low : R.string.headset_battery_too_low)
        .positiveText(android.R.string.ok);

    // Without the flag, OK only dismisses the dialog; with it, OK also finishes the host activity.
    if (mFinishOnDismiss) {
      builder.callback(new MaterialDialog.ButtonCallback() {
        @Override public void onPositive(MaterialDialog dialog) {
          getActivity().finish();
        }
      });
    }

    return builder.build();
  }
}
