/*
 * Exercises the connections page of MainActivity. The list shows the headset's paired devices
 * other than this phone, and tapping a row switches the headset. The test also covers the product
 * image alpha, the shortening of long names, and the empty state when the link drops or no other
 * device is paired. showPage builds mMain and text reads from it, so showPage must come first.
 */
package com.jalbebex.connectivityswitcher.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbebex.connectivityswitcher.AppStart;
import com.jalbebex.connectivityswitcher.AppTestCase;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.activities.HeadsetDetailsActivity;
import com.jalbebex.connectivityswitcher.activities.MainActivity;
import com.jalbebex.stubs.StandInHeadset;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class HeadsetConnectionsFragmentTest extends AppTestCase {

    private MainActivity mMain;

    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    private ListView showPage() throws Exception {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        connectHeadset();
        ListView list = (ListView) mMain.findViewById(R.id.list_connections);
        // Waits for exactly two rows (three paired devices minus this phone) and a visible list,
        // because the headset data arrives asynchronously.
        waitUntil(() -> list.getCount() == 2 && list.isShown());
        return list;
    }

    @Test
    public void switchesTheHeadsetToATappedDevice() throws Exception {
        ListView list = showPage();
        assertEquals("Fit Headset", text(R.id.text_headset_name));
        assertEquals("is connected to", text(R.id.text_device_info));
        assertEquals(AppStart.PHONE_NAME, text(R.id.text_device_name));
        assertEquals("Laptop", list.getItemAtPosition(0).toString());
        // While connected the product image alpha is 0.15; once the link drops it becomes 0.85, as
        // the second test checks.
        assertEquals(0.15f, mMain.findViewById(R.id.product_image).getAlpha(), 0);

        // The first tap opens a Switch device dialog instead of switching at once, and only the
        // positive button starts the switch.
        list.performItemClick(null, 0, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Switch device", dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> LAPTOP_ADDRESS.equals(mHeadset.getSwitchedTo()));
        assertEquals("Switching the headset…", ShadowToast.getTextOfLatestToast());

        // After reconnecting, a tap on row 1 switches to the tablet directly; the shown-dialog
        // count staying at 1 proves no second confirmation appeared.
        connectHeadset();
        waitUntil(list::isShown);
        list.performItemClick(null, 1, 1);
        waitUntil(() -> TABLET_ADDRESS.equals(mHeadset.getSwitchedTo()));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Tapping the connected-info area starts HeadsetDetailsActivity.
        mMain.findViewById(R.id.connected_info_container).performClick();
        assertEquals(HeadsetDetailsActivity.class.getName(),
                shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shortensLongNamesAndShowsTheEmptyState() throws Exception {
        // Replaces mHeadset before showPage so the page reads these names, which are paired in the
        // order phone, tablet, laptop, while the rows list tablet then laptop.
        mHeadset = new StandInHeadset("Fit Headset", HEADSET_ADDRESS)
                .pairedDevice(AppStart.PHONE_ADDRESS, AppStart.PHONE_NAME, 0x5a020c)
                .pairedDevice(TABLET_ADDRESS, "A tablet with a rather long name", 0x5a0114)
                .pairedDevice(LAPTOP_ADDRESS, "A laptop of 23 letters.", 0x2a010c);
        mHeadset.bond();
        ListView list = showPage();
        // The 32-character tablet name comes back as its first 22 characters, ending at "rather",
        // plus an ellipsis, while the 23-character laptop name is left whole.
        assertEquals("A tablet with a rather…", list.getItemAtPosition(0).toString());
        assertEquals("A laptop of 23 letters.", list.getItemAtPosition(1).toString());

        // Dropping the link swaps in the no-connections container, hides the device name and
        // raises the image alpha to 0.85.
        mHeadset.dropLink();
        waitUntil(() -> mMain.findViewById(R.id.no_connections_container).isShown());
        assertEquals(View.GONE, mMain.findViewById(R.id.connections_container).getVisibility());
        assertEquals("is not connected to this device", text(R.id.text_device_info));
        assertEquals(View.GONE, mMain.findViewById(R.id.text_device_name).getVisibility());
        assertEquals(0.85f, mMain.findViewById(R.id.product_image).getAlpha(), 0);

        // A headset paired only with this phone connects normally, yet with no other device the
        // empty container stays and the connections list stays hidden.
        mHeadset = new StandInHeadset("Fit Headset", HEADSET_ADDRESS)
                .pairedDevice(AppStart.PHONE_ADDRESS, AppStart.PHONE_NAME, 0x5a020c);
        mHeadset.bond();
        connectHeadset();
        waitUntil(() -> text(R.id.text_device_info).equals("is connected to"));
        // Idling one more second lets any delayed view change run before the assertions, so the
        // empty state is known to hold rather than being caught mid-change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(mMain.findViewById(R.id.no_connections_container).isShown());
        assertEquals(View.GONE, mMain.findViewById(R.id.connections_container).getVisibility());
    }
}
