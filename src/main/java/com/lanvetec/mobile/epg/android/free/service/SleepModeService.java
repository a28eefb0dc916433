/*
 * Runs a sleep timer as a foreground service. onStartCommand takes a minute count from the "Time"
 * extra, posts an ongoing notification and counts down once a minute on a Timer thread. When the
 * count reaches zero it starts a second timer that runs SleepModeCountdownTask every ten seconds,
 * passing this service so the task can reach its public counters. Tapping the notification
 * broadcasts the stop action that stopReceiver listens for, which stops the service; onDestroy
 * then cancels both timers, unregisters the receiver and removes the notification.
 */
package com.lanvetec.mobile.epg.android.free.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.lanvetec.mobile.epg.android.free.R;

import androidx.core.app.NotificationCompat;

import com.lanvetec.mobile.epg.android.free.task.SleepModeCountdownTask;

import java.util.Timer;
import java.util.TimerTask;

public class SleepModeService extends Service {

	public Timer minuteTimer = null;
	public Timer secondTimer = null;
	public int remainingMinutes = 0;
	public int remainingSeconds = 0;

	public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			context.stopService(new Intent(context, SleepModeService.class));
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			remainingMinutes = intent.getIntExtra("Time", 0);

			// Tapping the notification sends the same stop action that stopReceiver is registered
			// for below.
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(
					this,
					0,
					new Intent(getPackageName() + ".receiver.SleepModeServiceStop"),
					PendingIntent.FLAG_UPDATE_CURRENT
			);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "SleepModeService");
				notificationBuilder.setTicker(getString(R.string.sleepmode_Ticker));
				notificationBuilder.setContentTitle(getString(R.string.app_name));
				notificationBuilder.setContentText(getString(R.string.sleepmode_ContentText));
				notificationBuilder.setSmallIcon(R.drawable.ic_stat_sleepmode);
				notificationBuilder.setAutoCancel(true);
				notificationBuilder.setContentIntent(pendingIntent);
				notificationBuilder.setShowWhen(true);
				notificationBuilder.setWhen(System.currentTimeMillis());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
			}

			// From Android O a notification only shows on an existing channel, so the channel is
			// created before startForeground.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				if (notificationManager != null) {
					notificationManager.createNotificationChannel(new NotificationChannel("SleepModeService", "Sleep Mode Service", NotificationManager.IMPORTANCE_MIN));
				}
			}

			Notification notification = notificationBuilder.build();
			// FLAG_NO_CLEAR keeps the user from swiping the notification away while the timer
			// runs.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			startForeground(8, notification);

			// A new choice replaces the running countdown; a timer left running would stop the players later on
			if (minuteTimer != null) minuteTimer.cancel();
			if (secondTimer != null) secondTimer.cancel();
			// Counts the sleep time down once a minute, then hands over to the final countdown task
			minuteTimer = new Timer();
			// The first run comes at once. With Time=2 the count drops to 1 at 0 s and to 0 at 60
			// s, so the countdown task first runs at 70 s; with Time=0 or no extra it drops
			// straight to -1 and hands over at once.
			minuteTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					remainingMinutes--;
					if (remainingMinutes <= 0) {
						// Cancelling from inside run lets this run finish but schedules no further
						// runs.
						if (minuteTimer != null) {
							minuteTimer.cancel();
							minuteTimer = null;
						}
						remainingSeconds = 60;
						secondTimer = new Timer();
						secondTimer.scheduleAtFixedRate(new SleepModeCountdownTask(SleepModeService.this), 10000, 10000);
					}
				}
			}, 0, 60000);

			IntentFilter filter = new IntentFilter();
			filter.addAction(getPackageName() + ".receiver.SleepModeServiceStop");
			registerReceiver(stopReceiver, filter);
		}

		// With START_NOT_STICKY the system does not restart the service after killing it, so no
		// countdown resumes on its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		if (minuteTimer != null) {
			minuteTimer.cancel();
			minuteTimer = null;
		}

		if (secondTimer != null) {
			secondTimer.cancel();
			secondTimer = null;
		}

		try {
			// Unregistering throws if the receiver was never registered, as when no start intent
			// arrived, so the error is only printed.
			unregisterReceiver(stopReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		stopForeground(true);
	}
}
