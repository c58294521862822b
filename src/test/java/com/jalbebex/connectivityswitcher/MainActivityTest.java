/*
 * Robolectric tests of the main screen: which fragment fills the container as a headset connects
 * and drops, and whether the first start hands off to the eartip video. Each test builds
 * MainActivity with setup(), which runs it through create, start and resume. It then reads views,
 * fragments or the next started intent through Robolectric shadows.
 */
package com.jalbebex.connectivityswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.jalbebex.connectivityswitcher.activities.EartipVideoActivity;
import com.jalbebex.connectivityswitcher.activities.MainActivity;
import com.jalbebex.connectivityswitcher.fragments.HeadsetConnectionsFragment;
import com.jalbebex.connectivityswitcher.fragments.HeadsetSettingsFragment;
import com.jalbebex.connectivityswitcher.helpers.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

    @Test
    public void opensTheAskedPageOnlyWhileAHeadsetIsConnected() throws Exception {
        // The " fragment" key, leading space included, asks for page 1. The asserts below show
        // that page only holds while a headset is connected; before that, the connections page
        // fills the container.
        Intent intent = new Intent(mApp, MainActivity.class).putExtra(" fragment", 1);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertNotNull(main.getSupportActionBar());
        assertEquals(5, ((ListView) main.findViewById(R.id.navigation_drawer_list)).getCount());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof HeadsetConnectionsFragment);

        connectHeadset();
        // The fragment swap happens asynchronously, so the test polls instead of asserting at
        // once.
        waitUntil(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof HeadsetSettingsFragment);

        mHeadset.dropLink();
        waitUntil(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof HeadsetConnectionsFragment);
    }

    @Test
    public void firstStartPlaysTheEartipVideoInItsAutoFlow() {
        new PreferenceHelper(mApp).storeVideoPlayed(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(EartipVideoActivity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.hasExtra("noControls"));
    }
}
