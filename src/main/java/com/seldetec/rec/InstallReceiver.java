/*
 * Receives the app's own package-replaced broadcast and the status results of an install session.
 * An update gets a notification. A pending-user-action status opens the installer's confirmation
 * screen, or stores it in Updater when MainActivity is not visible. Aborts and other failures are
 * passed to Updater.fail with a readable message.
 */
package com.seldetec.rec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Tells the different results of a self-install apart, so a failure is named.
 * Also marks the freshly-updated app with a notification.
 */
public class InstallReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context ctx, Intent in) {
        String act = in.getAction();

        // The app itself was just replaced by an update: say so.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(act)) {
            updatedNote(ctx);
            return;
        }

        // A missing status counts as failure, so an empty intent is never treated as success.
        int status = in.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = in.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) {
                Updater.fail(ctx, "Android didn't show its update screen. Try again.");
                return;
            }
            // Needed because a receiver's context is not an activity.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Updater.waitingForPerson(ctx);
            if (MainActivity.visible) {
                // If launching fails, the confirmation is stored just as when the app is in the
                // background.
                try { ctx.startActivity(confirm); }
                catch (Exception e) { Updater.pendingConfirm = confirm; }
            } else {
                // The app isn't in front: park the confirmation for later.
                Updater.pendingConfirm = confirm;
            }
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            Updater.fail(ctx, "The update was cancelled.");
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String m = in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Updater.fail(ctx, "Android couldn't install the update"
                    + (m == null || m.isEmpty() ? "." : ": " + m));
        }
    }

    private static void updatedNote(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created on every call; re-creating an existing channel leaves it unchanged.
        nm.createNotificationChannel(new NotificationChannel("updates", "App updates",
                NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder nb = new Notification.Builder(ctx, "updates");
        PendingIntent open = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The fixed id means a newer update notification replaces an older one.
        nm.notify(9, nb.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("SS Rec updated to " + BuildInfo.VERSION)
                .setContentText("Tap to open it.").setAutoCancel(true).setContentIntent(open).build());
    }
}
