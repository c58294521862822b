/*
 * Robolectric tests of the screen that lists the devices paired with the headset and deletes them.
 * showScreen connects the headset, opens the activity and waits for three rows. names() reads each
 * row's device_name, and tapDelete presses a row's delete button and returns the latest alert
 * dialog.
 */
package com.jalbebex.connectivityswitcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jalbebex.connectivityswitcher.AppStart;
import com.jalbebex.connectivityswitcher.AppTestCase;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.helpers.BDAHelper;
import com.jalbebex.edc.library.Jalbebex;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HeadsetConnectionsActivityTest extends AppTestCase {

    private RecyclerView mList;

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Only attached children are read, so this sees the rows the RecyclerView has laid out,
        // not every adapter item.
        for (int i = 0; i < mList.getChildCount(); i++) {
            names.add(((TextView) mList.getChildAt(i).findViewById(R.id.device_name)).getText().toString());
        }
        return names;
    }

    private AlertDialog tapDelete(int row) {
        mList.getChildAt(row).findViewById(R.id.button_delete).performClick();
        // Returns the newest alert dialog shown so far, or null when none has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void showScreen() throws Exception {
        Jalbebex.getInstance(mApp);
        connectHeadset();
        HeadsetConnectionsActivity screen = Robolectric.buildActivity(HeadsetConnectionsActivity.class).setup().get();
        mList = (RecyclerView) screen.findViewById(R.id.list_connections);
        waitUntil(() -> mList.getChildCount() == 3);
    }

    @Test
    public void deletesAPairedDeviceFromTheHeadset() throws Exception {
        showScreen();
        assertEquals(Arrays.asList(AppStart.PHONE_NAME, "Laptop", "A tablet with a rather long name"), names());
        // The first row, this phone, is drawn faded at alpha 0.15, while the other rows are fully
        // opaque.
        assertEquals(0.15f, mList.getChildAt(0).getAlpha(), 0);
        assertEquals(1f, mList.getChildAt(1).getAlpha(), 0);

        tapDelete(1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !mHeadset.getPairedAddresses().contains(LAPTOP_ADDRESS));
        waitUntil(() -> names().equals(Arrays.asList(AppStart.PHONE_NAME, "A tablet with a rather long name")));
        // Only the confirm dialog was ever shown, so a successful delete raises no error dialog.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void aRefusedDeleteShowsTheErrorAndThisPhoneCannotBeDeleted() throws Exception {
        showScreen();
        // Pressing delete on the phone's row opens no dialog at all.
        assertNull(tapDelete(0));

        AlertDialog confirm = tapDelete(1);
        // The laptop is first deleted straight through the library, so the later confirmed delete
        // fails and must show the remove_device_error message.
        Jalbebex.getInstance(mApp).deletePairedDevice(BDAHelper.getByteArray(LAPTOP_ADDRESS));
        waitUntil(() -> !mHeadset.getPairedAddresses().contains(LAPTOP_ADDRESS));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for a dialog other than the confirm one before reading its message.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals(mApp.getString(R.string.remove_device_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
