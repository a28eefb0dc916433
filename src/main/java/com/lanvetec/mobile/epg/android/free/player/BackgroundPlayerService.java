/*
 * Plays a media URL with an ExoPlayer instance inside a foreground service that has no screen of
 * its own. Each start reads the stream details from intent extras and broadcasts a "started"
 * status. It then posts a notification whose tap sends the stop broadcast, builds a fresh player
 * that ResponseUtils.preparePlayer loads, and schedules a repeating UrlCheckTask for http(s) URLs.
 * It also registers one receiver that stops the service and one that pauses or resumes playback on
 * phone-call state. onDestroy releases the player, cancels the timer, unregisters both receivers
 * and broadcasts "stopped", while the static mediaName and fullTitle let other screens read the
 * current title without binding.
 */
package com.lanvetec.mobile.epg.android.free.player;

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
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.lanvetec.mobile.epg.android.free.R;

import androidx.core.app.NotificationCompat;

import app.util.helpers.Helpers;

import app.media.launch.ResponseUtils;
import app.media.launch.UrlChecker;
import app.tasks.UrlCheckTask;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.Timer;

public class BackgroundPlayerService extends Service {
    /**
     * Static so BackgroundControllerFragment can show the title while the service runs; set on
     * every start from the MediaName extra, which may be null.
     */
    public static String mediaName = "";
    /**
     * Set to the app name on each start and also read statically by the controller screen.
     */
    public static String fullTitle = "";
    /**
     * Runs UrlCheckTask periodically; a second start replaces it with a new Timer, because a
     * cancelled Timer rejects new tasks with IllegalStateException.
     */
    public Timer timer = new Timer();
    /**
     * Last phone state acted on; static, so it outlives a single service instance, and onDestroy
     * resets it to "" so the next session reacts to its first state.
     */
    public static String lastPhoneState;
    public boolean isActive = false;

    /**
     * Copied from the start intent; the player listener reads them again when a segment ends, so
     * they must stay set while the service lives.
     */
    public String mediaNo;
    public String mediaUrl;
    public String mediaType;
    public String headers;
    public String userAgent;

    /**
     * Created anew on each start; null until a start with a non-null intent has run.
     */
    public SimpleExoPlayer player;
    /**
     * Builder and built notification from the latest start; the notification is the one handed to
     * startForeground with id 1.
     */
    public NotificationCompat.Builder notificationBuilder;
    public Notification notification;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(player != null) {
            // stop(false) halts playback without resetting, then release frees the player's
            // resources; the field is not nulled, so the instance must not be used afterwards.
            player.stop(false);
            player.release();
        }
        if(timer != null) {
            // Cancelling ends the repeating URL check so it cannot run after the service is gone.
            timer.cancel();
            timer = null;
        }

        // Clean static variables
        if(lastPhoneState != null && !lastPhoneState.equals("")) lastPhoneState = "";

        // Unregister all receivers
        try {
            // Each unregister has its own try: if no start with an intent ran, the receivers were
            // never registered and unregisterReceiver throws, which is only logged so the next
            // unregister still runs.
            unregisterReceiver(stopReceiver);
        } catch(Exception ex) { ex.printStackTrace(); }
        try {
            unregisterReceiver(phoneStateReceiver);
        } catch(Exception ex) { ex.printStackTrace(); }

        // Stop being in foreground
        stopForeground(true);

        // Broadcast that the player stopped
        Intent playerServiceStopped = new Intent();
        // Package-prefixed action; BackgroundControllerFragment registers for the same string.
        playerServiceStopped.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
        playerServiceStopped.putExtra("MediaNo", mediaNo);
        playerServiceStopped.putExtra("MediaName", mediaName);
        // FullTitle is sent empty on stop so a listening screen clears its description text.
        playerServiceStopped.putExtra("FullTitle", "");
        playerServiceStopped.putExtra("Status", "stopped");
        sendBroadcast(playerServiceStopped);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All setup runs only for a non-null intent; with START_NOT_STICKY the system does not
        // recreate the service after a kill.
        if(intent != null) {
            // Get extras
            mediaNo = intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            mediaType = intent.getStringExtra("MediaType");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");
            // AutoStart travels as a string, defaults to "false" and is passed unchanged to
            // preparePlayer.
            String autoStart = intent.getStringExtra("AutoStart");
            if(autoStart == null) autoStart = "false";

            // FullTitle always holds the app name, not the media name.
            fullTitle = getString(R.string.app_name);

            // Broadcast that the player started
            Intent playerServiceStarted = new Intent();
            playerServiceStarted.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
            playerServiceStarted.putExtra("MediaNo", mediaNo);
            playerServiceStarted.putExtra("MediaName", mediaName);
            playerServiceStarted.putExtra("FullTitle", fullTitle);
            playerServiceStarted.putExtra("Status", "started");
            sendBroadcast(playerServiceStarted);

            // Notification settings
            Intent backgroundStopReceiver = new Intent();
            backgroundStopReceiver.setAction(getPackageName() + ".receiver.BackgroundPlayerStop");
            // Tapping the notification sends the stop broadcast that stopReceiver handles, so the
            // tap ends playback; FLAG_UPDATE_CURRENT reuses any earlier pending intent with
            // request code 0.
            PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, backgroundStopReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
            // Channel id "BackgroundPlayer" must match the channel created below for Android 8 and
            // later.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "BackgroundPlayer");
            notificationBuilder.setTicker(getString(R.string.playerservice_Ticker));
            notificationBuilder.setContentTitle(mediaName);
            notificationBuilder.setContentText(getString(R.string.playerservice_ContentText));
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_backgroudplayer);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setShowWhen(true);
            notificationBuilder.setWhen(System.currentTimeMillis());
            this.notificationBuilder = notificationBuilder;

            // Public notification visibility
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) this.notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

            // Create a notification channel
            if(Build.VERSION.SDK_INT >= 26){
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null) {
                    // IMPORTANCE_MIN keeps the ongoing notification quiet; creating a channel that
                    // already exists keeps its current settings, so this can run on every start.
                    NotificationChannel notificationChannel = new NotificationChannel("BackgroundPlayer", "Background Player", NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            // Put notification in foreground
            notification = this.notificationBuilder.build();
            // FLAG_NO_CLEAR keeps a clear-all from removing it, so playback ends through the tap
            // or the controller screen.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Id 1 here; PopupPlayerService uses id 2, so both notifications can show at once.
            startForeground(1, notification);


            // Create player and setup configuration
            // AdaptiveTrackSelection.Factory measures the bandwidth through the player's own meter.
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            // A new start replaces the previous stream: its player and its title checks end
            if(player != null) {
                player.release();
                timer.cancel();
                // A fresh Timer is needed because the schedule call below would fail on the
                // cancelled one.
                timer = new Timer();
            }
            player = Helpers.buildPlayer(this, trackSelector);
            player.addListener(new Player.EventListener() {
                // Only state changes and errors are acted on; the other callbacks are left empty.
                @Override public void onPlaybackParametersChanged(PlaybackParameters parameters) {
                }
                @Override public void onTimelineChanged(Timeline value, Object o, int i) {
                }
                @Override public void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections) {
                }
                @Override public void onSeekProcessed() {
                }
                @Override public void onShuffleModeEnabledChanged(boolean b) {
                }
                @Override public void onLoadingChanged(boolean b) {
                }
                @Override public void onPositionDiscontinuity(int i) {
                }
                @Override public void onRepeatModeChanged(int i) {
                }
                @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if(playbackState == Player.STATE_ENDED) {
                        // Stop when ended, unless the URL points to a .bin or .ts segment
                        String fileName = URLUtil.guessFileName(mediaUrl, null, null);
                        if(!fileName.endsWith(".bin") && !fileName.endsWith(".ts")) {
                            // Finite media stops the service, which runs onDestroy and broadcasts
                            // "stopped".
                            stopService(new Intent(BackgroundPlayerService.this, BackgroundPlayerService.class));
                        } else {
                            // Prepare the same URL again
                            ResponseUtils.preparePlayer(BackgroundPlayerService.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                        }
                    }
                }
                @Override public void onPlayerError(ExoPlaybackException error) {
                    // Any playback error ends the whole service; no retry is attempted.
                    stopService(new Intent(BackgroundPlayerService.this, BackgroundPlayerService.class));
                }
            });

            // The first prepare honours the AutoStart extra, while the prepare after an ended
            // segment always passes "true".
            ResponseUtils.preparePlayer(this, player, mediaUrl, mediaType, headers, userAgent, autoStart);

            // Only for valid http(s) URLs
            if(URLUtil.isValidUrl(mediaUrl) && URLUtil.isNetworkUrl(mediaUrl) && Patterns.WEB_URL.matcher(mediaUrl).matches()) {
                // Schedule the URL task every 10 seconds
                UrlChecker urlChecker = new UrlChecker(mediaUrl);
                // The first run has delay 0, then the task repeats every 10000 ms (10 s) until
                // onDestroy or a new start cancels the timer.
                timer.schedule(new UrlCheckTask(this, urlChecker), 0, 10000);
            }

            // Register stop receivers
            IntentFilter stopFilter = new IntentFilter();
            // Same action as the notification's pending intent, so a notification tap reaches
            // stopReceiver.
            stopFilter.addAction(getPackageName() + ".receiver.BackgroundPlayerStop");
            registerReceiver(stopReceiver, stopFilter);

            // Register phone state receiver
            IntentFilter pausePlayerOnPhoneCallFilter = new IntentFilter();
            // Literal value of TelephonyManager.ACTION_PHONE_STATE_CHANGED.
            pausePlayerOnPhoneCallFilter.addAction("android.intent.action.PHONE_STATE");
            registerReceiver(phoneStateReceiver, pausePlayerOnPhoneCallFilter);
        }
        // The service is not recreated after its process is killed, so playback does not resume by
        // itself.
        return START_NOT_STICKY;
    }

    /**
     * Stops the service through the receiving context, which triggers onDestroy and its cleanup.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receivedContext, Intent receivedIntent) {
            Intent stopIntent = new Intent(receivedContext, BackgroundPlayerService.class);
            receivedContext.stopService(stopIntent);
        }
    };

    /**
     * Pauses for calls and resumes when the line goes idle; lastPhoneState filters repeats, so two
     * IDLE broadcasts in a row call setPlayWhenReady(true) only once.
     */
    public BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle phoneStateExtras = intent.getExtras();
                if(phoneStateExtras != null) {
                    String phone_state = phoneStateExtras.getString(TelephonyManager.EXTRA_STATE);
                    // A state equal to the last one is ignored; after onDestroy resets it to "",
                    // the first state of the next session always passes.
                    if( phone_state != null && !phone_state.equals(lastPhoneState) ) {
                        lastPhoneState = phone_state;

                        // Pause or resume the player
                        if(player != null) {
                            if(phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                // On ringing, the pause and toast happen only when getPlayWhenReady() holds.
                                // Off-hook always passes false.
                                if(player.getPlayWhenReady()) {
                                    player.setPlayWhenReady(false);
                                    Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                }
                            } else if(phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                player.setPlayWhenReady(false);
                            } else if(phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                // Idle always sets playWhenReady to true; no play state from
                                // before the call is kept.
                                player.setPlayWhenReady(true);
                            }
                        }
                    }
                }
            } catch(Exception ex) {
                // Any failure while reading the extras or driving the player is logged, and the
                // broadcast has no further effect.
                ex.printStackTrace();
            }
        }
    };

}
