/*
 * Checks GeneralHelper's UUID match and its battery percentage read from the sticky battery
 * broadcast.
 */
package com.jalbebex.connectivityswitcher.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GeneralHelperTest {

    @Test
    public void checkUuid() {
        UUID fit = UUID.fromString("94972387-294e-4d62-97b5-2668aa35f618");
        assertTrue(GeneralHelper.checkUuid(fit, fit));
        // A UUID also matches its byte-reversed form (the second value is the first with its 16
        // bytes in reverse order), while changing a single digit gives no match.
        assertTrue(GeneralHelper.checkUuid(fit, UUID.fromString("18f635aa-6826-b597-624d-4e2987239794")));
        assertFalse(GeneralHelper.checkUuid(fit, UUID.fromString("92972387-294e-4d62-97b5-2668aa35f618")));
    }

    @Test
    public void batteryLevelFromStickyBroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        // With no sticky broadcast yet the level is -1; after one with level 45 and scale 50 it is
        // 45 / 50 × 100 = 90.
        assertEquals(-1f, GeneralHelper.getBatteryLevel(context), 0f);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(90f, GeneralHelper.getBatteryLevel(context), 0.001f);
    }
}
