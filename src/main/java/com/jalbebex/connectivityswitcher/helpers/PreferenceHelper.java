package com.jalbebex.connectivityswitcher.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * This PreferenceHelper helps to store settings in the SharedPreferences.
 */
public class PreferenceHelper {

    public static final String TAG = PreferenceHelper.class.getSimpleName();

    private static final String PREF_FIRST_START = "firstStart";

    private static final String PREF_FIRST_SWITCH = "firstSwitch";

    private static final String PREF_VIDEO_PLAYED = "videoPlayed";

    private static final String PREF_VIDEO_PLAYING = "videoPlaying";

    private static final String PREF_VIDEO_POSITION = "videoPosition";

    private static final String PREF_HEADSET_NAME = "selectedHeadsetName";

    private static final String PREF_HEADSET_ADDRESS = "selectedHeadsetAddress";

    private static final String PREF_THEME_COLOR_CODE = "themeColorCode";

    private Context mContext;

    private SharedPreferences mPrefs;

    /**
     * A single editor is kept for the object's lifetime. Every store method pushes its pending
     * edits through it.
     */
    private SharedPreferences.Editor mEditor;

    public PreferenceHelper(Context context) {
        mContext = context;
        loadPreferences();
    }

    /**
     * Loads the default shared preferences and their editor.
     */
    @SuppressLint("CommitPrefEdits")
    private void loadPreferences() {
        // These are the default shared preferences. StatisticsHelper keeps its counters in a
        // separate file.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mEditor = mPrefs.edit();
    }

    /**
     * Checks in SharedPreferences if this is the first start.
     *
     * @return first start
     */
    public boolean isFirstStart() {
        // No stored value counts as a first start.
        return mPrefs.getBoolean(PREF_FIRST_START, true);
    }

    /**
     * Stores if this is the first start.
     *
     * @param firstStart firstStart
     */
    public void storeFirstStart(boolean firstStart) {
        mEditor.putBoolean(PREF_FIRST_START, firstStart);
        mEditor.apply();
    }

    /**
     * Checks if this is the first switch.
     *
     * @return first switch
     */
    public boolean isFirstSwitch() {
        // No stored value counts as a first switch.
        return mPrefs.getBoolean(PREF_FIRST_SWITCH, true);
    }

    /**
     * Stores if first switch has already occured.
     *
     * @param firstSwitch first switch
     */
    public void storeFirstSwitch(boolean firstSwitch) {
        mEditor.putBoolean(PREF_FIRST_SWITCH, firstSwitch);
        mEditor.apply();
    }

    /**
     * Checks if video was already played.
     *
     * @return video played
     */
    public boolean isVideoPlayed() {
        return mPrefs.getBoolean(PREF_VIDEO_PLAYED, false);
    }

    /**
     * Stores if intro video was already played.
     *
     * @param videoPlayed video played
     */
    public void storeVideoPlayed(boolean videoPlayed) {
        mEditor.putBoolean(PREF_VIDEO_PLAYED, videoPlayed);
        mEditor.apply();
    }

    /**
     * Checks if video is playing.
     *
     * @return video playing
     */
    public boolean isVideoPlaying() {
        return mPrefs.getBoolean(PREF_VIDEO_PLAYING, false);
    }

    /**
     * Stores if intro video is playing.
     *
     * @param videoPlaying video playing
     */
    public void storeVideoPlaying(boolean videoPlaying) {
        mEditor.putBoolean(PREF_VIDEO_PLAYING, videoPlaying);
        mEditor.apply();
    }

    /**
     * Gets position to play the video on.
     *
     * @return the position of video
     */
    public int getVideoPosition() {
        // Returns 0 when no position has been stored.
        return mPrefs.getInt(PREF_VIDEO_POSITION, 0);
    }

    /**
     * Stores position to start video.
     *
     * @param position position to start video
     */
    public void storeVideoPosition(int position) {
        mEditor.putInt(PREF_VIDEO_POSITION, position);
        mEditor.apply();
    }

    /**
     * Stores the preferred headset.
     *
     * @param name    name of the headset
     * @param address address of the headset
     */
    public void storePreferredHeadset(String name, String address) {
        Log.d(TAG, "Storing preferred headset with name " + name + " and address " + address);
        mEditor.putString(PREF_HEADSET_NAME, name);
        mEditor.putString(PREF_HEADSET_ADDRESS, address);
        // commit writes synchronously, so name and address are persisted together before this
        // returns.
        mEditor.commit();
    }

    /**
     * @return preferred headset name or null if no preferred headset
     */
    public String getLastConnectedHeadsetName() {
        // Name and address are always stored together by storePreferredHeadset.
        return mPrefs.getString(PREF_HEADSET_NAME, null);
    }

    /**
     * @return preferred headset address or null if no preferred headset
     */
    public String getLastConnectedHeadsetAddress() {
        return mPrefs.getString(PREF_HEADSET_ADDRESS, null);
    }

    /**
     * Gets color code for theming the activities.
     *
     * @return theme color code
     */
    @NonNull
    public String getThemeColorCode() {
        // Returns "default" when no code has been stored.
        return mPrefs.getString(PREF_THEME_COLOR_CODE, "default");
    }

    /**
     * Stores color code for theming activities.
     *
     * @param colorCode color code
     */
    public void storeThemeColorCode(@Nullable String colorCode) {
        // A null colorCode removes the key, so getThemeColorCode returns "default" again.
        mEditor.putString(PREF_THEME_COLOR_CODE, colorCode);
        mEditor.commit();
    }

}
