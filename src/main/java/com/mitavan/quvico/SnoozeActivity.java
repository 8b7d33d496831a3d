/*
 * Shows a list of snooze lengths for the reminder whose key comes in the launching intent. Picking
 * one records a snooze through Scheduler.action, which moves the event's wake time and re-arms the
 * alarm, then tells the web side and closes; cancelling or dismissing just closes.
 */
package com.mitavan.quvico;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Picks how long to postpone a reminder.
 */
public class SnoozeActivity extends Activity {

    /**
     * Snooze lengths in minutes; the dialog labels and the chosen index both come from this array,
     * so they stay aligned.
     */
    private static final int[] MIN = {5, 10, 15, 30};

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String key = getIntent().getStringExtra("key");
        if (key == null) { finish(); return; }

        String[] labels = new String[MIN.length];
        for (int i = 0; i < MIN.length; i++) labels[i] = MIN[i] + " minuti";

        String title = getIntent().getStringExtra("title");
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.snooze_title) + (title != null ? "\n" + title : ""))
                .setItems(labels, (d, which) -> {
                    // The index of the tapped item is used with MIN, so picking the third label
                    // snoozes for 15 minutes.
                    Scheduler.action(this, key, "snooze", MIN[which]);
                    MainActivity.notifyWeb();
                    Toast.makeText(this, "Ti avviso di nuovo tra " + MIN[which] + " minuti",
                            Toast.LENGTH_SHORT).show();
                    finish();
                })
                .setNegativeButton("Annulla", (d, w) -> finish())
                .setOnCancelListener(d -> finish())
                .show();
    }
}
