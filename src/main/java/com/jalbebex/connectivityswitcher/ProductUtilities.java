/*
 * Chooses the name shown for a headset: its own product name when it has one, else the app's
 * default device name.
 */
package com.jalbebex.connectivityswitcher;

import android.content.Context;

import com.jalbebex.edc.library.BladerunnerDevice;

public class ProductUtilities {

    /**
     * The headset's product name, else the default device name.
     */
    public static String getProductName(Context context, BladerunnerDevice device) {
        // A null device, a null name and an empty name all fall back to the default.
        if (device != null && !Utils.isNullOrEmpty(device.getProductName())) {
            return device.getProductName();
        }
        return context.getString(R.string.default_device_name);
    }
}
