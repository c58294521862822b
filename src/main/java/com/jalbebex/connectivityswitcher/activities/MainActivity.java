package com.jalbebex.connectivityswitcher.activities;

import android.content.Intent;
import android.os.Bundle;

import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.edc.library.BladerunnerDevice;

/**
 * The launcher screen: the drawer's pages, connections first.
 */
public class MainActivity extends NavDrawerActivity {

    public static final String EXTRA_FRAGMENT = " fragment";

    /**
     * A page asked for that needs a connected headset, opened once one connects.
     */
    private int mPendingPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        int page = getIntent().getIntExtra(EXTRA_FRAGMENT, NAV_CONNECTIONS);
        if (page == NAV_SETTINGS) {
            mPendingPage = page;
            page = NAV_CONNECTIONS;
        }
        mDrawer.selectItem(page);

        // First start: the eartip video in its auto flow, which returns here
        if (!mPrefs.isVideoPlayed()) {
            startActivity(new Intent(this, EartipVideoActivity.class).putExtra("noControls", true));
        }
    }

    public void showConnectionsFragment() {
        mDrawer.selectItem(NAV_CONNECTIONS);
    }

    @Override
    public void onBladerunnerDeviceConnected(BladerunnerDevice device) {
        super.onBladerunnerDeviceConnected(device);
        mDrawer.setHeadsetConnected(isBladerunnerConnected());
        // A headset of another colour has its code stored and every screen rebuilt in its theme
        String colorCode = device.getColorCode();
        if (isBladerunnerConnected() && colorCode != null && !colorCode.equals(mPrefs.getThemeColorCode())) {
            mPrefs.storeThemeColorCode(colorCode);
            applyTheme(true);
        }
        if (mPendingPage != -1 && isBladerunnerConnected()) {
            mDrawer.selectItem(mPendingPage);
            mPendingPage = -1;
        }
    }

    @Override
    public void onBladerunnerDeviceDisconnected() {
        super.onBladerunnerDeviceDisconnected();
        mDrawer.setHeadsetConnected(false);
        if (mDrawer.getSelectedItemId() == NAV_SETTINGS) {
            mPendingPage = NAV_SETTINGS;
            showConnectionsFragment();
        }
    }
}
