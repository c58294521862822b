package com.jalbebex.connectivityswitcher.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.jalbebex.connectivityswitcher.R;
import com.jalbebex.connectivityswitcher.helpers.PreferenceHelper;
import com.jalbebex.connectivityswitcher.helpers.StatisticsHelper;

/**
 * Basic activity that applies the app theme and optionally displays a toolbar.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Tag shared by this class's log lines. Subclasses declare their own TAG, which hides this
     * one.
     */
    public static final String TAG = BaseActivity.class.getSimpleName();

    protected PreferenceHelper mPrefs;
    protected String mThemeColorCode;

    ///////////////////////////////////////////////////////////////////
    // Toolbar implementation

    protected Toolbar mActionBarToolbar;

    @Override
    public void setContentView(final int layoutResId) {
        // Clearing the cached toolbar makes getActionBarToolbar look it up again in the new
        // layout. Otherwise a toolbar from a previous layout would stay bound as the action bar.
        mActionBarToolbar = null;
        super.setContentView(layoutResId);
        getActionBarToolbar();
    }

    /**
     * Finds the view with id toolbar_actionbar and installs it as the support action bar. Returns
     * null when the layout has no such view, and tries the lookup again on the next call until one
     * is found.
     */
    protected Toolbar getActionBarToolbar() {
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    /**
     * Does nothing when no toolbar was found. Disabling removes the icon but does not clear a
     * click listener set earlier.
     */
    protected void setDisplayHomeAsUpEnabled(boolean enable) {
        if (mActionBarToolbar != null) {
            if (enable) {
                Log.d(TAG, "Enabled home as up.");
                mActionBarToolbar.setNavigationIcon(R.drawable.ic_actionbar_back);
            } else {
                Log.d(TAG, "Disabled home as up.");
                mActionBarToolbar.setNavigationIcon(null);
            }

            if (enable) {
                mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    // Lifecycle

    private boolean hasRequestedEnableBluetooth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that inflated views use it. mPrefs and
        // mThemeColorCode are filled first because getAppThemeResId reads the code.
        mPrefs = new PreferenceHelper(this);
        mThemeColorCode = mPrefs.getThemeColorCode();
        hasRequestedEnableBluetooth = false;

        // With false, the theme is only set; the activity is not restarted.
        applyTheme(false);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate has called setContentView, so mActionBarToolbar is
        // already resolved when colours are applied.
        applyThemeForViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsHelper.getInstance(this).handleOnResume();

        // The flag is reset only in onCreate, so the system prompt appears at most once per
        // activity instance, not on every resume.
        if (!hasRequestedEnableBluetooth) {
            requestEnableBluetooth();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsHelper.getInstance(this).handleOnPause();
    }

    @Override
    public void onBackPressed() {
        // Go back to main activity from any activity
        if ((!(this instanceof MainActivity)) && (isTaskRoot())) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(intent.getFlags()
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    ///////////////////////////////////////////////////////////////////
    // Bluetooth

    /**
     * Get the current state of the default Bluetooth adapter.
     */
    protected boolean isBluetoothEnabled() {
        // Returns false instead of throwing when there is no default adapter or its state cannot
        // be read.
        boolean enabled = false;
        try {
            enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
        } catch (Exception e) {
            Log.e(TAG, "Could not get Bluetooth adapter state.");
        }
        return enabled;
    }

    /**
     * Checks if Bluetooth is enabled, and if not request to enable through a system dialog.
     */
    protected void requestEnableBluetooth() {
        hasRequestedEnableBluetooth = true;
        // Request code 1 must match the check in onActivityResult. A phone without Bluetooth has
        // no adapter and is not asked.
        if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    /**
     * Exit if system dialog request to enable Bluetooth is denied and current activity is not the
     * main activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 1 is the request code used by requestEnableBluetooth. A denied prompt closes every
        // activity except MainActivity, which stays open without Bluetooth.
        if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                // Close this activity if Bluetooth is not enabled
                if (!(this instanceof MainActivity)) {
                    finish();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    // Theming

    /**
     * Applies app theme on the activity and restarts the activity if reinitialize is set.
     */
    protected void applyTheme(boolean reinitialize) {
        // With true, this activity also finishes and MainActivity starts in a fresh task, so every
        // screen is rebuilt under the new theme.
        int themeId = getAppThemeResId();
        setTheme(themeId);

        // Restart activity for changes
        if (reinitialize) {
            // Rebuild activity stack and start as new
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void recreate() {
        // Recreate only current activity
        Intent intent = getIntent();
        // Unlike the platform recreate, this finishes and restarts the activity's own intent,
        // extras included, in a new cleared task.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

    /**
     * Null, or any code not listed, gives the default AppTheme. For example, "13" gives
     * AppTheme_SportWhite and "99" gives AppTheme.
     */
    private int getAppThemeResId() {
        int themeId = R.style.AppTheme;
        if (mThemeColorCode != null) {
            switch (mThemeColorCode) {
                case "11": themeId = R.style.AppTheme_PowerBlue; break;
                case "12": themeId = R.style.AppTheme_BlackCore; break;
                case "13": themeId = R.style.AppTheme_SportWhite; break;
                case "14": themeId = R.style.AppTheme_FitFuchsia; break;
                case "15": themeId = R.style.AppTheme_StealthGreen; break;
                case "00": themeId = R.style.AppTheme_AcidPopGreen; break;
                case "01": themeId = R.style.AppTheme_Blueberry; break;
                case "02": themeId = R.style.AppTheme_Tangerine; break;
                case "03": themeId = R.style.AppTheme_StormBlack; break;
            }
        }
        return themeId;
    }

    /**
     * Applies app theme on the main GUI views.
     */
    protected void applyThemeForViews() {
        TypedValue typedValue = new TypedValue();
        // Reads colorPrimary from the theme set in onCreate, so this must run after applyTheme.
        // With resolveRefs true, data holds the final ARGB colour.
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int color = typedValue.data;

        // Main toolbar color
        if (mActionBarToolbar != null) {
            mActionBarToolbar.setBackgroundColor(color);
        }

        // Status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21.
            getWindow().setStatusBarColor(color);
        }
    }

    ///////////////////////////////////////////////////////////////////
    // Timeout callback listener

    public interface OnConnectingTimeoutListener {

        void onConnectingTimeout(BluetoothDevice device);
    }

}
