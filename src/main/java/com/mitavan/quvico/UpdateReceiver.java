/*
 * Turns a PackageInstaller status broadcast into an update state sent through Updater, or opens
 * the confirmation screen the installer supplies when the user must approve. Each branch returns,
 * so at most one state is sent per broadcast.
 */
package com.mitavan.quvico;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Receives the result of a PackageInstaller session and reports it through Updater.
 */
public class UpdateReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context ctx, Intent intent) {
        // A broadcast without a status defaults to failure and ends in the generic error branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // The activity is started from a receiver context, not an activity, so it needs
                // its own task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { ctx.startActivity(confirm); }
                catch (Exception e) {
                    Updater.send(Updater.state("error",
                            "Non riesco ad aprire l'installazione. Scarica l'aggiornamento dal sito."));
                }
            }
            // If the installer gave no confirmation intent, nothing is reported.
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Updater.send(Updater.state("done", ""));
            return;
        }
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            Updater.send(Updater.state("cancelled", "Aggiornamento annullato. Puoi riprovare quando vuoi."));
            return;
        }
        // Any other status is an error; a message "x" yields "Aggiornamento non riuscito (x).",
        // and no message yields just "Aggiornamento non riuscito.".
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Updater.send(Updater.state("error", "Aggiornamento non riuscito"
                + (msg != null ? " (" + msg + ")" : "") + "."));
    }
}
