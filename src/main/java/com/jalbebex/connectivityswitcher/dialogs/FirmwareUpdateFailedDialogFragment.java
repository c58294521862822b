/*
 * Shows a one-button notice that a firmware update failed, and can finish the host activity when
 * OK is pressed. The finish flag goes from the factory through the fragment arguments to onCreate.
 * onCreateDialog picks the message text by the country of the default locale.
 */
package com.jalbebex.connectivityswitcher.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.R;

import java.util.Locale;

public class FirmwareUpdateFailedDialogFragment extends DialogFragment {

  private boolean mFinishOnDismiss;

  public static FirmwareUpdateFailedDialogFragment newInstance(boolean finishOnDismiss) {
    FirmwareUpdateFailedDialogFragment firmwareUpdateFailedDialogFragment =
        new FirmwareUpdateFailedDialogFragment();

    Bundle args = new Bundle();
    args.putBoolean("finishOnDismiss", finishOnDismiss);
    firmwareUpdateFailedDialogFragment.setArguments(args);

    return firmwareUpdateFailedDialogFragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mFinishOnDismiss = getArguments().getBoolean("finishOnDismiss");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    int messageRes = R.string.firmware_update_failed;

    // Only a default locale whose country is exactly US selects the US message; every other
    // locale, including one with an empty country, gets the general message.
    String countryCode = Locale.getDefault().getCountry();
    if (countryCode.equals("US")) {
      messageRes = R.string.firmware_update_failed_us;

    }

    MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
        .content(messageRes)
        .positiveText(android.R.string.ok);

    // OK finishes the host activity only when the flag was set.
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
