/*
 * Robolectric tests of the headset details screen. They check the connected headset's name,
 * listening time, firmware and serial number, and a list of other bonded headsets that can be
 * switched to. They also check the red colouring of a low listening time. showDetails connects the
 * headset and waits until the listening time view is shown, because the values arrive
 * asynchronously.
 */
package com.jalbebex.connectivityswitcher.activities;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.AppTestCase;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.edc.library.Jalbebex;
import com.jalbebex.stubs.StandInHeadset;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;


public class HeadsetDetailsActivityTest extends AppTestCase {

    private HeadsetDetailsActivity mDetails;

    private TextView view(int id) {
        return (TextView) mDetails.findViewById(id);
    }

    private String text(int id) {
        return view(id).getText().toString();
    }

    private void showDetails() throws Exception {
        Jalbebex.getInstance(mApp);
        connectHeadset();
        mDetails = Robolectric.buildActivity(HeadsetDetailsActivity.class).setup().get();
        waitUntil(() -> view(R.id.text_listen_time).isShown());
    }

    @Test
    public void showsTheHeadsetAndSwitchesToAnotherBondedHeadset() throws Exception {
        StandInHeadset other = new StandInHeadset("Other Headset", "A0:E9:DB:00:00:09");
        other.bond();
        showDetails();
        assertEquals("Fit Headset", text(R.id.text_device_name));
        assertEquals("Listening time: 5 hours", text(R.id.text_listen_time));
        assertEquals("Firmware: 0226", text(R.id.text_firmware));
        assertEquals("Serial number: 0123456789 (build B1)", text(R.id.text_serial_number));
        ListView list = (ListView) mDetails.findViewById(R.id.list_headsets);
        // Only the second bonded headset is listed; the connected one is left out.
        assertEquals(1, list.getCount());
        assertEquals("Other Headset", list.getItemAtPosition(0));

        // Clicking the other headset shows its connecting dialog, drops the current link and adds
        // the other device to the headset profile.
        list.performItemClick(null, 0, 0);
        assertEquals("Connecting to Other Headset…",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        waitUntil(() -> !mHeadset.isLinked());
        waitUntil(() -> headsetProfileDevices().contains(other.getDevice()));
    }

    @Test
    public void listeningTimeIsRedAtOrBelowOneHour() throws Exception {
        showDetails();
        // Each row holds the third battery() argument, its last flag, the expected text and
        // whether that text is red. So 61 reads "1 hour" uncoloured and 60 reads "1 hour" in red.
        // The 65535 case and the 30 case with the flag set both read "less than 1 hour" in red.
        Object[][] cases = {{61, false, "1 hour", false}, {65535, false, "less than 1 hour", true},
                {60, false, "1 hour", true}, {30, true, "less than 1 hour", true}};
        for (Object[] c : cases) {
            mHeadset.battery(3, 1, (Integer) c[0], false, (Boolean) c[1]).sendBatteryStatus();
            // Red means the text is a Spanned carrying at least one ForegroundColorSpan; the end
            // index 99 just reaches past these short strings.
            waitUntil(() -> text(R.id.text_listen_time).equals("Listening time: " + c[2])
                    && (view(R.id.text_listen_time).getText() instanceof Spanned
                    && ((Spanned) view(R.id.text_listen_time).getText()).getSpans(0, 99, ForegroundColorSpan.class).length > 0) == (Boolean) c[3]);
        }
    }
}
