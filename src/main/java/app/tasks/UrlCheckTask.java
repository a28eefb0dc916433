/*
 * Runs on a Timer thread, so the blocking network read in UrlChecker stays off the main thread.
 * Each run reads the title once, and a new non-empty title is stored, reposted and broadcast in
 * that order.
 */
package app.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanvetec.mobile.epg.android.free.player.BackgroundPlayerService;

import app.media.launch.UrlChecker;

import java.util.TimerTask;

/**
 * Keeps the background player's title current: when the stream announces a new title, it becomes
 * fullTitle, the text of notification 1 and the controller strip's description.
 */
public class UrlCheckTask extends TimerTask {
    public final BackgroundPlayerService service;
    public final UrlChecker checker;

    public UrlCheckTask(BackgroundPlayerService service, UrlChecker checker) {
        this.service = service;
        this.checker = checker;
    }

    @Override
    public void run() {
        String title = checker.readTitle();
        // An empty title means no metadata or a failed read, so the last good title stays; an
        // unchanged title skips the repost and the broadcast.
        if (title.equals("") || title.equals(BackgroundPlayerService.fullTitle)) {
            return;
        }
        BackgroundPlayerService.fullTitle = title;

        service.notificationBuilder.setContentText(title);
        Notification notification = service.notificationBuilder.build();
        // build returns a new Notification each time, so the flag has to be set again.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(1, notification);
        }

        // The action is the package name plus a fixed suffix, and Status is always "started" here.
        Intent status = new Intent(service.getPackageName() + ".receiver.backgroundPlayerStatus");
        status.putExtra("MediaNo", service.mediaNo);
        status.putExtra("MediaName", BackgroundPlayerService.mediaName);
        status.putExtra("FullTitle", title);
        status.putExtra("Status", "started");
        service.sendBroadcast(status);
    }
}
