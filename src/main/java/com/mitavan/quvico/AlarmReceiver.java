package com.mitavan.quvico;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The system alarm, the test alarm, and the notification's "taken" / "skipped" buttons.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context c, Intent i) {
        String key = i.getStringExtra("key");
        if (key != null) {
            // A notification button: the intent's action is "taken" or "skipped".
            Scheduler.action(c, key, i.getAction(), 0);
            MainActivity.notifyWeb();
        } else if (i.getBooleanExtra("test", false)) {
            Notifier.show(c, new Scheduler.Ev("test", System.currentTimeMillis(), "Promemoria di prova", ""));
        } else {
            Scheduler.onAlarm(c);
        }
    }
}
