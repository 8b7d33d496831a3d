package com.mitavan.quvico;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;

/**
 * One notification per event key, on a single channel, with the taken / skipped / snooze buttons.
 */
final class Notifier {

    private static final String CHANNEL = "dose";
    /** Notifications are told apart by their tag, the event key; the id is always this one. */
    private static final int ID = 1;

    private Notifier() {}

    static void show(Context c, Scheduler.Ev e) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(CHANNEL, c.getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(c.getString(R.string.channel_desc));
        ch.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.alert_1),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        nm.createNotificationChannel(ch);

        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // The key in the data keeps each button's PendingIntent apart from every other event's.
        Uri data = Uri.fromParts("quvico", e.key, null);
        Intent snooze = new Intent(c, SnoozeActivity.class).setData(data)
                .putExtra("key", e.key).putExtra("title", e.title);
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(c.getColor(R.color.brand))
                .setContentTitle(e.title)
                .setContentText(e.body.isEmpty() ? c.getString(R.string.generic_body) : e.body)
                .setContentIntent(PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), flags))
                .setAutoCancel(true)
                .addAction(button(c, R.string.act_taken, answer(c, data, e.key, "taken")))
                .addAction(button(c, R.string.act_skipped, answer(c, data, e.key, "skipped")))
                .addAction(button(c, R.string.act_snooze, PendingIntent.getActivity(c, 0, snooze, flags)))
                .build();
        nm.notify(e.key, ID, n);
    }

    static void cancel(Context c, String key) {
        c.getSystemService(NotificationManager.class).cancel(key, ID);
    }

    private static PendingIntent answer(Context c, Uri data, String key, String action) {
        Intent i = new Intent(c, AlarmReceiver.class).setAction(action).setData(data).putExtra("key", key);
        return PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Notification.Action button(Context c, int label, PendingIntent pi) {
        return new Notification.Action.Builder(null, c.getString(label), pi).build();
    }
}
