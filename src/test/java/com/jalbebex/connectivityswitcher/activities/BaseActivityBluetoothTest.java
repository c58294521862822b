/*
 * Robolectric tests of how activities ask for Bluetooth to be turned on. With the adapter
 * disabled, starting an activity fires ACTION_REQUEST_ENABLE for a result with request code 1. The
 * tests then feed a cancel result back and check which activity finishes.
 */
package com.jalbebex.connectivityswitcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.jalbebex.connectivityswitcher.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public class BaseActivityBluetoothTest extends AppTestCase {

    @Test
    public void asksOnceAndARefusalClosesAllButTheMainScreen() {
        BluetoothAdapter.getDefaultAdapter().disable();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult ask = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(1, ask.requestCode);
        // A pause and resume cycle must not raise a second request, so each activity instance asks
        // only once.
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
        shadowOf(main.get()).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        // A refusal on MainActivity leaves it open, while the same refusal on
        // HeadsetDetailsActivity below finishes that screen.
        assertFalse(main.get().isFinishing());

        HeadsetDetailsActivity details = Robolectric.buildActivity(HeadsetDetailsActivity.class).setup().get();
        ask = shadowOf(details).getNextStartedActivityForResult();
        shadowOf(details).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(details.isFinishing());
    }

    @Test
    public void aPhoneWithoutBluetoothIsNotAsked() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // The support flag on ShadowBluetoothAdapter is static, so it is set back for the tests
        // that run afterwards.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }
}
