/*
 * Opens the quick user guide from the navigation drawer and checks that the visit is counted in
 * preferences and submitted as an analytics event. The topic headers act as an accordion with at
 * most one content open. More hides the open topic and fades in the extended part, and the start
 * part goes away once the animation ends.
 */
package com.jalbebex.connectivityswitcher.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.jalbebex.connectivityswitcher.AppTestCase;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.activities.MainActivity;
import com.jalbebex.connectivityswitcher.activities.NavDrawerActivity;
import com.jalbebex.connectivityswitcher.ui.NavigationDrawerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

public class QuickUserGuideFragmentTest extends AppTestCase {

    private MainActivity mMain;

    @Test
    public void topicsOpenOneAtATimeAndMoreFadesInTheRest() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationDrawerLayout) mMain.findViewById(R.id.drawer_layout)).selectItem(NavDrawerActivity.NAV_QUICK_USER_GUIDE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mMain.getFragmentManager().findFragmentById(R.id.container) instanceof QuickUserGuideFragment);

        // One visit is stored as 1 under QuickUserGuideConsulted in bladeRunnerPrefs, and the last
        // submitted event has that type.
        assertEquals(1, mApp.getSharedPreferences("bladeRunnerPrefs", Context.MODE_PRIVATE).getInt("QuickUserGuideConsulted", 0));
        List<AnalyticsEvent> events = AWSMobileClient.defaultMobileClient().getMobileAnalyticsManager().getEventClient().getSubmittedEvents();
        assertEquals("QuickUserGuideConsulted", events.get(events.size() - 1).getEventType());

        tap(R.id.quick_user_guide_fit);
        assertEquals(View.VISIBLE, visibility(R.id.quick_user_guide_fit_content));
        // Opening charge closes fit, and tapping charge again closes it, so a header toggles its
        // own content.
        tap(R.id.quick_user_guide_charge);
        assertEquals(View.GONE, visibility(R.id.quick_user_guide_fit_content));
        assertEquals(View.VISIBLE, visibility(R.id.quick_user_guide_charge_content));
        tap(R.id.quick_user_guide_charge);
        assertEquals(View.GONE, visibility(R.id.quick_user_guide_charge_content));

        tap(R.id.quick_user_guide_take_control);
        // More closes the open topic and shows both extended and start at once; start is hidden
        // only when the animation ends.
        mMain.findViewById(R.id.more).performClick();
        assertEquals(View.GONE, visibility(R.id.quick_user_guide_take_control_content));
        assertEquals(View.VISIBLE, visibility(R.id.extended));
        assertEquals(View.VISIBLE, visibility(R.id.start));
        // Idles for the animation length plus 50 ms so the end callback has run; by then extended
        // is at full alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(QuickUserGuideFragment.ANIMATION_DURATION + 50));
        assertEquals(View.GONE, visibility(R.id.start));
        assertEquals(1f, mMain.findViewById(R.id.extended).getAlpha(), 0f);
    }

    /**
     * Idles after each click so posted view changes apply before visibility is read.
     */
    private void tap(int id) {
        mMain.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int visibility(int id) {
        return mMain.findViewById(id).getVisibility();
    }
}
