/*
 * Base for screens that carry the navigation drawer. A subclass's setContentView call inflates its
 * layout, binds the drawer view, hands it the panel, toolbar and page container, and registers the
 * five drawer entries. Each entry opens either a fragment in the container or a separate activity.
 * Only the settings entry asks for a connected headset.
 */
package com.jalbebex.connectivityswitcher.activities;

import android.os.Bundle;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.fragments.AboutFragment;
import com.jalbebex.connectivityswitcher.fragments.HeadsetConnectionsFragment;
import com.jalbebex.connectivityswitcher.fragments.HeadsetSettingsFragment;
import com.jalbebex.connectivityswitcher.fragments.QuickUserGuideFragment;
import com.jalbebex.connectivityswitcher.ui.NavigationDrawerLayout;

/**
 * A screen with the navigation drawer. Its layout holds the drawer_layout, the toolbar, the
 * navigation_drawer panel and, for pages, a container.
 */
public abstract class NavDrawerActivity extends BaseBladeRunnerActivity {

    /**
     * Drawer item ids; the " fragment" extra names a page by its id.
     */
    public static final int NAV_CONNECTIONS = 0;
    public static final int NAV_SETTINGS = 1;
    public static final int NAV_QUICK_USER_GUIDE = 2;
    public static final int NAV_EARTIP_VIDEO = 3;
    public static final int NAV_ABOUT = 4;

    @Bind(R.id.drawer_layout) NavigationDrawerLayout mDrawer;

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Binding has to follow super.setContentView, because the drawer view exists only after
        // the layout is inflated.
        ButterKnife.bind(this);

        mDrawer.setupDrawer(findViewById(R.id.navigation_drawer), getActionBarToolbar(), R.id.container);
        addNavItem(NAV_CONNECTIONS, R.string.nav_connections, false, HeadsetConnectionsFragment.class, null);
        addNavItem(NAV_SETTINGS, R.string.nav_settings, true, HeadsetSettingsFragment.class, null);
        addNavItem(NAV_QUICK_USER_GUIDE, R.string.nav_quick_user_guide, false, QuickUserGuideFragment.class, null);
        // Only this entry starts an activity instead of a fragment.
        addNavItem(NAV_EARTIP_VIDEO, R.string.nav_eartip_video, false, null, EartipVideoActivity.class);
        addNavItem(NAV_ABOUT, R.string.nav_about, false, AboutFragment.class, null);
    }

    private void addNavItem(int id, int titleRes, boolean requiresConnectedDevice,
                            Class<? extends android.app.Fragment> fragment, Class<? extends android.app.Activity> activity) {
        String title = getString(titleRes);
        // The one title string fills both text arguments of the item.
        mDrawer.addItem(new NavigationDrawerLayout.Item(id, title, title, requiresConnectedDevice, false, fragment, activity));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and any state restore, so the drawer syncs with what
        // the subclass set up there.
        mDrawer.syncState();
    }
}
