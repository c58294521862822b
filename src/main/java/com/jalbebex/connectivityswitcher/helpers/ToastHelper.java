package com.jalbebex.connectivityswitcher.helpers;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.Log;
import android.widget.Toast;

public class ToastHelper {

    public static final String TAG = ToastHelper.class.getSimpleName();

    /**
     * Shows toast with resource string message.
     *
     * @param context  app context
     * @param message  message resource
     */
    public static void showToastShort(Context context, @StringRes int message) {
        // getString runs outside the try, so an invalid resource id still throws.
        showToastShort(context, context.getString(message));

    }

    /**
     * Shows toast.
     *
     * @param context  app context
     * @param message  message
     */
    public static void showToastShort(Context context, String message) {
        // Failures, such as calling from a thread without a Looper, are only logged.
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Could not show toast.");
        }
    }

}
