/*
 * Posts and removes one high-priority notification that reports whether a firmware or voice-prompt
 * update succeeded or failed. showNotification stores the NotificationManager in a static field,
 * and closeNotification reads that field, so closing has an effect only after a notification has
 * been shown in this process. Both methods use the same tag and id, so each new notification
 * replaces the previous one.
 */
package com.jalbebex.connectivityswitcher.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.jalbebex.connectivityswitcher.R;

/**
 * This helper shows notifications.
 */
public class NotificationHelper {

    public static final String TAG = NotificationHelper.class.getSimpleName();

    private static final int NOTIFICATION_ID = 1;

    /**
     * Set only by showNotification. It stays null until then, and closeNotification treats null as
     * nothing to cancel.
     */
    private static NotificationManager mNotificationManager;


    /**
     * Shows a notification.
     *
     * @param context        the app context
     * @param hadErros       if the update had errors
     * @param isVoicePrompts if this was a voice prompt update
     */
    public static void showNotification(Context context, boolean hadErros, boolean isVoicePrompts) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int title;
        if (isVoicePrompts) {
            title = hadErros ? R.string.notification_language_failure : R.string.notification_language_success;
        } else {
            title = hadErros ? R.string.notification_firmware_failure : R.string.notification_firmware_success;
        }
        // Targets the runtime class of the given context, so tapping the notification starts that
        // same class as an activity.
        Intent resultIntent = new Intent(context, context.getClass());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces its
        // extras on each call.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.home_icon_firmware)
                .setContentTitle(context.getString(title))
                .setContentText(context.getString(R.string.notification_text))
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);
        mNotificationManager.notify(TAG, NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Removes notification if it is active.
     */
    public static void closeNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(TAG, NOTIFICATION_ID);
        }
    }

}
