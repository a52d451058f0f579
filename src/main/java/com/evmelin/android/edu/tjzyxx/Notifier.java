/*
 * Creates two notification channels when built and posts through them: a quiet low-importance one
 * for the ongoing foreground notification and quiet messages, and a default-importance one with
 * vibration and lights for messages that ask for sound or vibration. The foreground notification
 * always uses id Integer.MAX_VALUE and remembers its name so enfore(true) can show it again.
 * Message notifications use the caller's idx as their id and are recorded in messageIds, so clear
 * and clearUp can cancel exactly those. notifyMessage and clear both lock messageIds, so an id is
 * never added halfway through a clear.
 */
package com.evmelin.android.edu.tjzyxx;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evmelin.android.edu.tjzyxx.push.Push;

import java.util.HashSet;

/**
 * The push service's notifications: the foreground one, and one per message.
 */
public class Notifier {
    public static final String CHANNEL_MESSAGE = "message";
    public static final String CHANNEL_QUIET = "quiet";
    /**
     * Fixed id for the foreground notification, kept apart from message ids as long as no message
     * uses idx Integer.MAX_VALUE.
     */
    public static final int NOTIFY_FORE_ID = Integer.MAX_VALUE;

    private Context context;
    private Service service;
    private NotificationManager manager;
    /**
     * Starts as "", so enfore(true) before any notifyFore shows the guest text.
     */
    private String foreName = "";
    private final HashSet<Integer> messageIds = new HashSet<Integer>();

    public Notifier(Context context, Service service) {
        this.context = context;
        this.service = service;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel message = new NotificationChannel(CHANNEL_MESSAGE,
                context.getString(R.string.notify_channel_message), NotificationManager.IMPORTANCE_DEFAULT);
        message.enableVibration(true);
        message.enableLights(true);
        NotificationChannel quiet = new NotificationChannel(CHANNEL_QUIET,
                context.getString(R.string.notify_channel_quiet), NotificationManager.IMPORTANCE_LOW);
        // Removing the sound keeps this channel silent even though messages posted to it may ask
        // for DEFAULT_SOUND.
        quiet.setSound(null, null);
        quiet.enableVibration(false);
        this.manager.createNotificationChannel(message);
        this.manager.createNotificationChannel(quiet);
    }

    private Notification.Builder build(String channel, String text) {
        return new Notification.Builder(this.context, channel)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(this.context.getString(R.string.app_name))
                .setContentText(text);
    }

    /**
     * Shows the foreground notification with the signed-in name; "" or null when nobody is.
     */
    public void notifyFore(String name) {
        this.foreName = name;
        String text = TextUtils.isEmpty(name) ? this.context.getString(R.string.notify_fore_guest) : name;
        this.service.startForeground(NOTIFY_FORE_ID, build(CHANNEL_QUIET, text).setOngoing(true).build());
    }

    public void enfore(boolean fore) {
        if (fore) {
            notifyFore(this.foreName);
        } else {
            // The remove flag also takes the notification down; foreName is kept for the next
            // enfore(true).
            this.service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        }
    }

    /**
     * Removes the message notifications.
     */
    public void clear() {
        synchronized (this.messageIds) {
            for (int id : this.messageIds) {
                this.manager.cancel(id);
            }
            this.messageIds.clear();
        }
    }

    public void notifyMessage(int idx, String mid, String content, String pkg, String main,
            boolean sound, boolean vibrate, boolean light) {
        Intent intent = new Intent().setClassName(pkg, main)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Push.BUNDLE_FROM_NOTIFI_MID_KEY, mid)
                .putExtra(Push.BUNDLE_FROM_NOTIFI_MSG_KEY, content)
                .putExtra(Push.BUNDLE_FROM_NOTIFI_PKG_KEY, pkg)
                .putExtra(Push.BUNDLE_FROM_NOTIFI_ENT_KEY, main)
                .putExtra(Push.BUNDLE_FROM_NOTIFI_IDX_KEY, String.valueOf(idx));
        // idx doubles as the request code, so each message gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras when an idx is reused.
        PendingIntent click = PendingIntent.getActivity(this.context, idx, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Only sound or vibration picks the loud channel: for example sound=false, vibrate=false,
        // light=true goes to the quiet channel with defaults DEFAULT_LIGHTS.
        Notification notification = build(sound || vibrate ? CHANNEL_MESSAGE : CHANNEL_QUIET, content)
                .setContentIntent(click)
                .setAutoCancel(true)
                .setDefaults((sound ? Notification.DEFAULT_SOUND : 0)
                        | (vibrate ? Notification.DEFAULT_VIBRATE : 0)
                        | (light ? Notification.DEFAULT_LIGHTS : 0))
                .build();
        // Posting and recording happen under the same lock as clear, so a notification is either
        // cancelled by a running clear or stays recorded for the next one.
        synchronized (this.messageIds) {
            this.manager.notify(idx, notification);
            this.messageIds.add(idx);
        }
    }

    /**
     * Called when the service ends: removes its notifications.
     */
    public void clearUp() {
        clear();
        // Unlike clear, this also removes the foreground notification.
        this.service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }
}
