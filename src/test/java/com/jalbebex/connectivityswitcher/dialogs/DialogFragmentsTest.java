/*
 * Shows each dialog fragment on a fresh HeadsetDetailsActivity, checks the MaterialDialog's
 * content text, presses one action button and checks whether the host is finishing. check builds
 * its own host on every call, so one case's finished activity cannot affect the next.
 */
package com.jalbebex.connectivityswitcher.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.AppTestCase;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.activities.HeadsetDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

public class DialogFragmentsTest extends AppTestCase {

    @Test
    public void eachShowsItsMessageAndItsButtonFinishesTheScreenWhereItSaysSo() {
        // The firmware failure text depends on the default locale's country: a US locale expects
        // firmware_update_failed_us, and any other locale expects the plain string.
        int failed = Locale.getDefault().getCountry().equals("US") ? R.string.firmware_update_failed_us : R.string.firmware_update_failed;
        // The flags passed to newInstance decide the message and whether the button finishes the
        // host: the phone battery case must not finish it, while the headset battery case must.
        check(BatteryTooLowDialogFragment.newInstance(true, false), mApp.getString(R.string.phone_battery_too_low), DialogAction.POSITIVE, false);
        check(BatteryTooLowDialogFragment.newInstance(false, true), mApp.getString(R.string.headset_battery_too_low), DialogAction.POSITIVE, true);
        check(FirmwareUpdateFailedDialogFragment.newInstance(false), mApp.getString(failed), DialogAction.POSITIVE, false);
        check(FirmwareUpdateFailedDialogFragment.newInstance(true), mApp.getString(failed), DialogAction.POSITIVE, true);
        check(UnableToConnectDialogFragment.newInstance("Fit Headset"),
                mApp.getString(R.string.unable_to_connect_message, "Fit Headset"), DialogAction.NEGATIVE, false);
    }

    private void check(DialogFragment fragment, String message, DialogAction button, boolean finishes) {
        Activity host = Robolectric.buildActivity(HeadsetDetailsActivity.class).setup().get();
        fragment.show(host.getFragmentManager(), "dialog");
        // Idling the main looper lets the fragment transaction commit and the dialog show before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, dialog.getContentView().getText().toString());
        dialog.getActionButton(button).performClick();
        // Idles again so that a finish triggered by the click is applied before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The message doubles as the assertion text, so a failure names the case it came from.
        assertEquals(message, finishes, host.isFinishing());
    }
}
