package com.jalbebex.connectivityswitcher.activities;

import android.app.Activity;

/**
 * Extends the plain Activity, so none of BaseActivity's theming, toolbar or Bluetooth handling
 * applies.
 */
public abstract class BaseLayoutChangeableActivity extends Activity {

    /**
     * The layout of this activity's window has changed.
     *
     * @param width New width of window.
     * @param height New height of window.
     */
    public abstract void onRootLayoutSizeChanged(int width, int height);
}
