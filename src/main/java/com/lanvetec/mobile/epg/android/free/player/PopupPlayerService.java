/*
 * Plays a stream in a small draggable overlay window above other apps, kept alive as a foreground
 * service. Each start reads the stream details from the "DB" shared preferences, not from the
 * intent, and posts a notification whose tap sends the popup stop broadcast. It then removes the
 * popup and player of any earlier start and adds the inflated popup layout through the window
 * manager. Finally it wires the close button, dragging, and button visibility that follows the
 * player controller. The player listener drives the progress bar and either prepares the stream
 * again or stops the service at the end of media. onDestroy releases the player, removes the
 * overlay, resets the static lastPhoneState and unregisters the stop and phone-state receivers.
 */
package com.lanvetec.mobile.epg.android.free.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvetec.mobile.epg.android.free.R;
import com.google.android.exoplayer2.ui.PlayerView;

import androidx.core.app.NotificationCompat;

import app.util.helpers.Helpers;

import app.media.launch.ResponseUtils;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public class PopupPlayerService extends Service {

    /**
     * The window manager and popup view are used together to add, move and remove the overlay; a
     * new start removes the old view before it inflates another.
     */
    public WindowManager windowManager;
    public View popupView;
    /**
     * Shared with the drag listener, which writes x and y and then calls updateViewLayout with it.
     */
    public WindowManager.LayoutParams layoutParams;

    /**
     * Looked up from the inflated popup; the close and drag buttons show only while the player
     * controller is visible.
     */
    public ProgressBar progressBar;
    public ImageButton closeButton;
    public ImageButton dragButton;

    /**
     * Stays null when the stored URL is empty, because no player is built then.
     */
    public SimpleExoPlayer player;
    /**
     * Kept apart from BackgroundPlayerService's field of the same name; reset to "" in onDestroy.
     */
    public static String lastPhoneState;

    /**
     * Read from preferences on each start and reused by the end-of-media listener when it prepares
     * the stream again.
     */
    public String mediaUrl;
    public String mediaType;
    public String headers;
    public String userAgent;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // Missing keys default to "", which the URL check further down treats as nothing to
            // play.
            SharedPreferences sharedPreferences = getSharedPreferences("DB", MODE_PRIVATE);
            String mediaName = sharedPreferences.getString("PopupPlayer_MediaName", "");
            mediaUrl = sharedPreferences.getString("PopupPlayer_MediaUrl", "");
            mediaType = sharedPreferences.getString("PopupPlayer_MediaType", "");
            headers = sharedPreferences.getString("PopupPlayer_Headers", "");
            userAgent = sharedPreferences.getString("PopupPlayer_UserAgent", "");

            // Notification settings
            Intent popupStopReceiver = new Intent();
            popupStopReceiver.setAction(getPackageName() + ".receiver.PopupPlayerStop");
            // Tapping the notification sends the stop broadcast that stopReceiver handles.
            PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, popupStopReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "PopupPlayer");
            notificationBuilder.setContentTitle(mediaName);
            notificationBuilder.setContentText(getString(R.string.standoutplayer_NotificationMessage));
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_popupplayer);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setShowWhen(true);
            notificationBuilder.setWhen(System.currentTimeMillis());

            // Public notification visibility
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

            // Create a notification channel
            if(Build.VERSION.SDK_INT >= 26){
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null) {
                    // Own channel "PopupPlayer", matching the builder's channel id, at minimum
                    // importance.
                    NotificationChannel notificationChannel = new NotificationChannel("PopupPlayer", "Popup Player", NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            // Create and start notification
            Notification notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Id 2 keeps this notification apart from BackgroundPlayerService's id 1.
            startForeground(2, notification);

            // A new start replaces the popup that is showing, and its player
            if(windowManager != null && popupView != null) windowManager.removeView(popupView);
            if(player != null) {
                player.release();
                // Nulling matters: if the new URL is empty no player is built, and both the phone
                // receiver and onDestroy test player for null.
                player = null;
            }

            // Create and show player interface
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // If the inflater service is unavailable, no window is shown and the service stops
            // itself.
            if(inflater != null) {
                // Inflated without a parent because the window manager, not a view group, holds
                // the view.
                popupView = inflater.inflate(R.layout.popup_player, null);
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                // TYPE_APPLICATION_OVERLAY is the overlay type from Android 8 on, and earlier
                // versions use TYPE_PHONE; FLAG_NOT_FOCUSABLE lets key input go to the app
                // underneath.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                } else {
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                }
                // START|TOP gravity makes x and y offsets from the top-left corner, which the drag
                // arithmetic relies on; the window starts 5 px in from each edge.
                layoutParams.gravity = Gravity.START | Gravity.TOP;
                layoutParams.x = 5; layoutParams.y = 5;

                // Get screen size
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;
                // Width is two thirds of the shorter screen side, so the size is the same in
                // either orientation; e.g. 1080x1920 gives 1080*2/3 = 720 px, and the height stays
                // WRAP_CONTENT.
                if(screenWidth > screenHeight) {
                    layoutParams.width = screenHeight * 2 / 3;
                } else {
                    layoutParams.width = screenWidth * 2 / 3;
                }

                // From here on the view is attached, and onDestroy or the next start must remove
                // it.
                windowManager.addView(popupView, layoutParams);

                closeButton = popupView.findViewById(R.id.closeButton);
                // Stopping the service runs onDestroy, which removes this window.
                closeButton.setOnClickListener(view -> stopService(new Intent(this, PopupPlayerService.class)));

                // Dragging moves the popup window
                dragButton = popupView.findViewById(R.id.dragButton);
                dragButton.setOnTouchListener(new View.OnTouchListener() {
                    // Window position and raw touch point captured at ACTION_DOWN; each move adds
                    // the finger's travel since then to that starting position.
                    private int initialX, initialY;
                    private float touchX, touchY;

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch(motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = layoutParams.x;
                                initialY = layoutParams.y;

                                touchX = motionEvent.getRawX();
                                touchY = motionEvent.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // Raw coordinates are relative to the screen, so the window tracks
                                // the finger; e.g. down at (100,200) with the window at (5,5), a
                                // move to (130,260) puts it at (35,65).
                                layoutParams.x = initialX + (int) (motionEvent.getRawX() - touchX);
                                layoutParams.y = initialY + (int) (motionEvent.getRawY() - touchY);

                                windowManager.updateViewLayout(popupView, layoutParams);
                                return true;
                        }
                        // Other actions, such as ACTION_CANCEL, are not consumed.
                        return false;
                    }
                });

                // An empty stored URL skips the player entirely and stops the service.
                if(!mediaUrl.equals("")) {
                    // Define player views
                    progressBar = popupView.findViewById(R.id.progressBar);
                    PlayerView playerView = popupView.findViewById(R.id.playerView);
                    playerView.requestFocus();
                    // The close and drag buttons follow the controller, so they show only while
                    // the playback controls are on screen.
                    playerView.setControllerVisibilityListener(visibility -> {
                        if(visibility == View.VISIBLE) {
                            closeButton.setVisibility(View.VISIBLE);
                            dragButton.setVisibility(View.VISIBLE);
                        } else {
                            closeButton.setVisibility(View.GONE);
                            dragButton.setVisibility(View.GONE);
                        }
                    });

                    // Create player and setup configuration
                    // AdaptiveTrackSelection.Factory measures the bandwidth through the player's own meter.
                    AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
                    DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
                    player = Helpers.buildPlayer(this, trackSelector);
                    player.addListener(new Player.EventListener() {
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
                                    // Ending stops the service, whose onDestroy also removes the
                                    // overlay.
                                    stopService(new Intent(PopupPlayerService.this, PopupPlayerService.class));
                                } else {
                                    // Prepare the same URL again
                                    ResponseUtils.preparePlayer(PopupPlayerService.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                                }
                            } else if(playbackState == Player.STATE_READY) {
                                // Hide the progress bar once ready and playing
                                if(playWhenReady) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            } else {
                                // Every state other than ready and ended shows the bar. Ready
                                // with playWhenReady false leaves it unchanged.
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }
                        @Override public void onPlayerError(ExoPlaybackException error) {
                            // Any error closes the popup; no retry is attempted.
                            stopService(new Intent(PopupPlayerService.this, PopupPlayerService.class));
                        }
                    });
                    // Attaching the player lets the PlayerView render video and show its
                    // controller.
                    playerView.setPlayer(player);

                    // Send everything to player helper
                    ResponseUtils.preparePlayer(this, player, mediaUrl, mediaType, headers, userAgent, "true");
                } else {
                    // onStartCommand continues after this call, so the receivers below are still
                    // registered, and onDestroy unregisters them.
                    stopService(new Intent(this, PopupPlayerService.class));
                }
            } else {
                stopService(new Intent(this, PopupPlayerService.class));
            }

            // Register stop receivers
            IntentFilter stopFilter = new IntentFilter();
            // Same action as the notification's pending intent, so a notification tap reaches
            // stopReceiver.
            stopFilter.addAction(getPackageName() + ".receiver.PopupPlayerStop");
            registerReceiver(stopReceiver, stopFilter);

            // Register phone state receiver
            IntentFilter pausePlayerOnPhoneCallFilter = new IntentFilter();
            pausePlayerOnPhoneCallFilter.addAction("android.intent.action.PHONE_STATE");
            registerReceiver(phoneStateReceiver, pausePlayerOnPhoneCallFilter);
        }
        // The service is not recreated after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleanup order: player, overlay window, static phone state, receivers, then foreground
        // state.
        super.onDestroy();
        if(player != null) {
            player.stop(false);
            player.release();
        }

        // The view is removed only if one was added; both fields stay set afterwards.
        if(windowManager != null && popupView != null) {
            windowManager.removeView(popupView);
        }

        // Clean static variables
        if(lastPhoneState != null && !lastPhoneState.equals("")) lastPhoneState = "";

        // Unregister all receivers
        try {
            // If no start with an intent ran, the receivers were never registered, and the
            // exception is only logged so the next unregister still runs.
            unregisterReceiver(stopReceiver);
        } catch(Exception ex) { ex.printStackTrace(); }
        try {
            unregisterReceiver(phoneStateReceiver);
        } catch(Exception ex) { ex.printStackTrace(); }

        // Stop being in foreground
        stopForeground(true);
    }

    /**
     * Stops the service through the receiving context; onDestroy then releases the player and
     * removes the overlay.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receivedContext, Intent receivedIntent) {
            Intent stopIntent = new Intent(receivedContext, PopupPlayerService.class);
            receivedContext.stopService(stopIntent);
        }
    };

    /**
     * Same call handling as in BackgroundPlayerService, but it uses this class's own
     * lastPhoneState and player.
     */
    public BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle phoneStateExtras = intent.getExtras();
                if(phoneStateExtras != null) {
                    String phoneState = phoneStateExtras.getString(TelephonyManager.EXTRA_STATE);
                    // Repeated identical states are skipped; e.g. RINGING pauses (if playing),
                    // OFFHOOK sets false again, and IDLE resumes.
                    if(phoneState != null && !phoneState.equals(lastPhoneState) ) {
                        lastPhoneState = phoneState;

                        // Pause or resume the player
                        if(player != null) {
                            if(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                // On ringing, the pause and toast happen only when getPlayWhenReady() holds.
                                // Off-hook always passes false.
                                if(player.getPlayWhenReady()) {
                                    player.setPlayWhenReady(false);
                                    Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                }
                            } else if(phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                player.setPlayWhenReady(false);
                            } else if(phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                player.setPlayWhenReady(true);
                            }
                        }
                    }
                }
            } catch(Exception ex) {
                // Any failure is logged, and the broadcast has no further effect.
                ex.printStackTrace();
            }
        }
    };

}
