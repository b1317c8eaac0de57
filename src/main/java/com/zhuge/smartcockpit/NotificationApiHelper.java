/*
 * Thin factories for a notification builder bound to a channel and for a notification channel;
 * OfflineVoiceService calls both only on Android O and later.
 */
package com.zhuge.smartcockpit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class NotificationApiHelper {
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createChannel(
            String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
