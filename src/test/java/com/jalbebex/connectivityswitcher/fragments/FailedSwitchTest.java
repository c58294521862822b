/*
 * Checks that when the same headset reconnects shortly after a switch to the laptop, the app shows
 * a switch-failed toast, and that a reconnect after a later dropped link shows no further toast.
 * mList is set by switchToLaptop and reused by reconnect, so switchToLaptop must run first.
 */
package com.jalbebex.connectivityswitcher.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.jalbebex.connectivityswitcher.AppTestCase;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.activities.MainActivity;
import com.jalbebex.connectivityswitcher.helpers.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


public class FailedSwitchTest extends AppTestCase {

    private ListView mList;

    private void switchToLaptop() throws Exception {
        // Stores the first-switch flag as false before the activity starts, so the tap on row 0
        // switches without the Switch device dialog that HeadsetConnectionsFragmentTest meets on
        // its first tap.
        new PreferenceHelper(mApp).storeFirstSwitch(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        mList = (ListView) main.findViewById(R.id.list_connections);
        connectHeadset();
        waitUntil(mList::isShown);
        mList.performItemClick(null, 0, 0);
        // Waits until mHeadset records the laptop as its target and has dropped its link; the
        // reconnect is judged from this state.
        waitUntil(() -> LAPTOP_ADDRESS.equals(mHeadset.getSwitchedTo()) && !mHeadset.isLinked());
    }

    private void reconnect() throws Exception {
        connectHeadset();
        waitUntil(mList::isShown);
    }

    @Test
    public void theSameHeadsetBackWithin13SecondsCouldNotSwitch() throws Exception {
        switchToLaptop();
        reconnect();
        assertEquals(mApp.getString(R.string.switch_failed) + ": " + mApp.getString(R.string.switch_failed_message),
                ShadowToast.getTextOfLatestToast());
        // The count of 2 covers the toast from the switch itself plus the failure toast.
        assertEquals(2, ShadowToast.shownToastCount());

        // After the link drops and comes back again, no toast is added and the count stays at 2.
        mHeadset.dropLink();
        reconnect();
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
