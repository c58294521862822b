/*
 * Robolectric tests that the two-digit colour code kept in preferences picks the app theme. They
 * also check that a connected headset with a different code replaces the stored code and restarts
 * the main screen. Expected colours come from a fresh Theme with the reference style applied. They
 * are compared with the activity theme, the toolbar background and the status bar colour.
 */
package com.jalbebex.connectivityswitcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;

import com.jalbebex.connectivityswitcher.AppStart;
import com.jalbebex.connectivityswitcher.AppTestCase;
import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.helpers.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BaseActivityThemeTest extends AppTestCase {

    @Test
    public void theStoredColourCodePicksTheThemeOfToolbarAndStatusBar() {
        // The codes and styles arrays pair by index; the last code, "99", expects the base
        // AppTheme.
        String[] codes = {"11", "12", "13", "14", "15", "00", "01", "02", "03", "99"};
        int[] styles = {R.style.AppTheme_PowerBlue, R.style.AppTheme_BlackCore, R.style.AppTheme_SportWhite,
                R.style.AppTheme_FitFuchsia, R.style.AppTheme_StealthGreen, R.style.AppTheme_AcidPopGreen,
                R.style.AppTheme_Blueberry, R.style.AppTheme_Tangerine, R.style.AppTheme_StormBlack, R.style.AppTheme};
        for (int i = 0; i < codes.length; i++) {
            new PreferenceHelper(mApp).storeThemeColorCode(codes[i]);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Resources.Theme theme = mApp.getResources().newTheme();
            theme.applyStyle(styles[i], true);
            int expected = colorPrimary(theme);

            // The code is passed as the assert message, so a failure names the entry that broke.
            assertEquals(codes[i], expected, colorPrimary(main.getTheme()));
            assertEquals(codes[i], expected, ((ColorDrawable) main.findViewById(R.id.toolbar_actionbar).getBackground()).getColor());
            assertEquals(codes[i], expected, main.getWindow().getStatusBarColor());
        }
    }

    @Test
    public void aHeadsetOfAnotherColourRebuildsTheScreensInItsThemeOnce() throws Exception {
        new PreferenceHelper(mApp).storeThemeColorCode("02");
        // The stored "02" and the headset's "14" differ, and that difference is what triggers the
        // restart.
        mHeadset.colorCode("14");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        connectHeadset();
        waitUntil(() -> main.get().isFinishing());
        assertEquals("14", new PreferenceHelper(mApp).getThemeColorCode());
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        main.pause().stop().destroy();
        // Rebuilt from the captured restart intent, the screen must take the theme for "14", which
        // is FitFuchsia in the table above.
        MainActivity rebuilt = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        Resources.Theme theme = mApp.getResources().newTheme();
        theme.applyStyle(R.style.AppTheme_FitFuchsia, true);
        assertEquals(colorPrimary(theme), colorPrimary(rebuilt.getTheme()));
        // Once pending work is drained, the rebuilt screen must not finish: its code now matches
        // the headset, so no second restart follows.
        AppStart.runAndroid();
        assertFalse(rebuilt.isFinishing());
    }

    private static int colorPrimary(Resources.Theme theme) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, a reference to a colour resource is followed, so data
        // holds the final colour value.
        theme.resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }
}
