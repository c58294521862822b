/*
 * Robolectric tests of the eartip video screen in its two modes. Started normally it has playback
 * controls; launched with the "noControls" extra it has none. In both modes, completion is
 * triggered by calling the shadow's stored OnCompletionListener by hand, after which the screen
 * starts MainActivity and finishes. A third test checks that the playback position survives saved
 * instance state.
 */
package com.jalbebex.connectivityswitcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.VideoView;

import com.jalbebex.connectivityswitcher.AppTestCase;
import com.jalbebex.connectivityswitcher.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class EartipVideoActivityTest extends AppTestCase {

    @Test
    public void playsTheVideoWithControlsAndGoesBackWhenDone() {
        EartipVideoActivity activity = Robolectric.buildActivity(EartipVideoActivity.class).setup().get();
        VideoView video = (VideoView) activity.findViewById(R.id.eartip_video);

        // The video comes from a raw resource, as an android.resource URI built from the package
        // name and the resource id.
        assertEquals("android.resource://" + mApp.getPackageName() + "/" + R.raw.eartip_install, shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        // VideoView keeps its MediaController in the private field mMediaController, read here by
        // reflection; non-null means controls are attached.
        assertNotNull(ReflectionHelpers.getField(video, "mMediaController"));
        // The navigation drawer stays locked closed on this screen.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));

        // The listener is called directly with a null player to stand for the end of playback.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoFlowHasNoControlsAndGoesOnOnlyWhenDone() {
        Intent intent = new Intent(mApp, EartipVideoActivity.class).putExtra("noControls", true);
        EartipVideoActivity activity = Robolectric.buildActivity(EartipVideoActivity.class, intent).setup().get();
        VideoView video = (VideoView) activity.findViewById(R.id.eartip_video);
        assertNull(ReflectionHelpers.getField(video, "mMediaController"));

        // Without controls, back is ignored: nothing finishes and no activity is started.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepsThePositionAcrossARestart() {
        ActivityController<EartipVideoActivity> first = Robolectric.buildActivity(EartipVideoActivity.class).setup();
        ((VideoView) first.get().findViewById(R.id.eartip_video)).seekTo(4200);
        Bundle state = new Bundle();
        // setup(state) on the second controller replays this bundle through creation and restoring
        // instance state.
        first.pause().saveInstanceState(state).stop().destroy();

        VideoView video = (VideoView) Robolectric.buildActivity(EartipVideoActivity.class).setup(state).get().findViewById(R.id.eartip_video);
        // The seek to 4200 ms must be restored, and playback must resume.
        assertEquals(4200, video.getCurrentPosition());
        assertTrue(video.isPlaying());
    }
}
