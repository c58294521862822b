/*
 * Opens the About page through the navigation drawer on MainActivity, then checks the app version
 * text and that the WebView's loaded HTML names the bundled firmware version in bold.
 */
package com.jalbebex.connectivityswitcher.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalbebex.connectivityswitcher.AppTestCase;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.activities.MainActivity;
import com.jalbebex.connectivityswitcher.activities.NavDrawerActivity;
import com.jalbebex.connectivityswitcher.ui.NavigationDrawerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutFragmentTest extends AppTestCase {

    @Test
    public void showsTheAppVersionAndTheBundledFirmwareVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationDrawerLayout) main.findViewById(R.id.drawer_layout)).selectItem(NavDrawerActivity.NAV_ABOUT);
        // Idling lets the drawer's fragment change run before the views are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Connectivity Switcher, version 1.0", ((TextView) main.findViewById(R.id.about_app)).getText().toString());
        // The WebView content is read from the last loadDataWithBaseURL call that Robolectric
        // recorded, because no page is actually rendered.
        String html = shadowOf((WebView) main.findViewById(R.id.new_in_this_version)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<b>PLD005_002:0300</b>"));
    }
}
