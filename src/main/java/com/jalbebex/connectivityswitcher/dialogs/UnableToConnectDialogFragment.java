/*
 * Tells the user that a connection to a named device failed and offers to try again. The name
 * travels in the fragment arguments. The host activity must implement the listener interface,
 * which onAttach checks; the Try again button calls its onRetryConnecting, while OK only dismisses
 * the dialog.
 */
package com.jalbebex.connectivityswitcher.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.R;

public class UnableToConnectDialogFragment extends DialogFragment {

  private String mDeviceName;
  private OnUnableToConnectDialogListener mListener;

  public static UnableToConnectDialogFragment newInstance(String deviceName) {
    UnableToConnectDialogFragment unableToConnectDialogFragment =
        new UnableToConnectDialogFragment();

    Bundle args = new Bundle();
    args.putString("deviceName", deviceName);
    unableToConnectDialogFragment.setArguments(args);

    return unableToConnectDialogFragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDeviceName = getArguments().getString("deviceName");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    return new MaterialDialog.Builder(getActivity())
        .title(R.string.unable_to_connect)
        .content(getString(R.string.unable_to_connect_message, mDeviceName))
        .positiveText(R.string.try_again)
        .negativeText(android.R.string.ok)
        .callback(new MaterialDialog.ButtonCallback() {
          @Override public void onPositive(MaterialDialog materialDialog) {
            mListener.onRetryConnecting();
          }
        })
        .build();
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The cast is checked at attach time, so a host that lacks the interface fails at once with
      // a clear message rather than later on a button press.
      mListener = (OnUnableToConnectDialogListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement OnUnableToConnectDialogListener");
    }
  }

  /**
   * Implemented by the hosting activity so it learns that the user asked to retry.
   */
  public interface OnUnableToConnectDialogListener {

    void onRetryConnecting();
  }
}
