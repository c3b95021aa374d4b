/*
 * Opens a private preferences file named "notifications" in init and keeps it in a static field
 * for this class.
 */
package ru.quavorio.sovalite.core;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationSettings implements ApiConstants {
    private static SharedPreferences notificationPrefs;

    public NotificationSettings() {
    }

    public static void init(Context context) {
        notificationPrefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
    }
}
