/*
 * Stateless static helpers that the screens and player services call directly, keeping nothing
 * between calls. decodeResponse turns a fetched answer into JSON text, and buildUserAgent makes
 * the header sent with those fetches. preparePlayer wires an HTTP data source with per-channel
 * headers into a player. showNotification and showConsentForm build their system UI on each call,
 * and the dialog must be shown from the UI thread.
 */
package app.media.launch;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.material.tabs.TabLayout;
import com.lanvetec.mobile.epg.android.free.R;

import app.schedule.ProviderItem;
import app.schedule.ProviderListAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Helpers shared by the screens and services: server answers, request headers, tabs,
 * notifications, the ad consent form and the player.
 */
public class ResponseUtils {
    /**
     * Server answers are Base64 of UTF-8 JSON. An answer that is not Base64 gives "error".
     */
    public static String decodeResponse(String response) {
        try {
            // Base64.DEFAULT accepts line breaks in the answer; for example "e30=" decodes to the
            // bytes of "{}", which the UTF-8 constructor turns into that text.
            return new String(Base64.decode(response, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // The "error" text is the same marker MainActivity.showMediaList rejects, so a bad
            // answer is dropped there instead of reaching the JSON parser.
            return "error";
        }
    }

    /**
     * The User-Agent the app sends: package, version, platform and the registered device number.
     */
    public static String buildUserAgent(Activity activity, SharedPreferences prefs) {
        // A device that never stored DeviceNo reports "Device 0"; the version part is always the
        // literal 1.0.
        return activity.getPackageName() + "/1.0 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "; Device " + prefs.getLong("DeviceNo", 0) + ")";
    }

    /**
     * An index outside the tab count gives a null tab, and the call then does nothing instead of
     * throwing.
     */
    public static void selectTab(TabLayout tabLayout, int index) {
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Shows a push notification. The uri "startApp" opens the app, any other uri is viewed. An id
     * that is not a number gives 0.
     */
    public static void showNotification(Context context, String id, String ticker, String icon, String title, String text, boolean noClear, boolean sound, boolean vibration, boolean openedReport, boolean receivedReport, String uri) {
        int notificationId;
        try {
            // The same number is both the PendingIntent request code and the notification id, so a
            // later message with the same id replaces the earlier one and its tap action.
            notificationId = Integer.parseInt(id);
        } catch (Exception e) {
            // Every non-numeric or null id collapses to 0, so all such messages overwrite each
            // other.
            notificationId = 0;
        }
        Intent intent;
        // Null, empty and "startApp" all open the app's launcher activity; anything else is parsed
        // as a URI and handed to whichever app can view it.
        if (uri == null || uri.equals("") || uri.equals("startApp")) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per id but swaps in the newest intent's
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "PushMessage");
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        // The flags are combined: sound on and vibration off gives DEFAULT_SOUND alone, and both
        // off gives 0, which adds no default sound or vibration.
        builder.setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibration ? Notification.DEFAULT_VIBRATE : 0));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // From API 26 a notification on an unregistered channel is not shown, so the channel
            // is created before every notify; creating an existing channel again keeps the
            // settings the user chose for it.
            if (Build.VERSION.SDK_INT >= 26) {
                notificationManager.createNotificationChannel(new NotificationChannel("PushMessage", "Push Messages", NotificationManager.IMPORTANCE_DEFAULT));
            }
            Notification notification = builder.build();
            // The flag is set on the built object, so the notification survives clear-all while
            // setAutoCancel still removes it when tapped.
            if (noClear) {
                notification.flags |= Notification.FLAG_NO_CLEAR;
            }
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Lists the ad providers and stores the choice of personalised or non-personalised ads; the
     * callback then gets a message.
     */
    public static void showConsentForm(Activity activity, List<AdProvider> providers, ConsentInformation consentInformation, Handler.Callback callback) {
        // ProviderItem copies just the id, name and privacy URL that the list rows need.
        List<ProviderItem> items = new ArrayList<>();
        for (AdProvider provider : providers) {
            items.add(new ProviderItem(provider.getId(), provider.getName(), provider.getPrivacyPolicyUrlString()));
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(R.string.consent_Title);
        // The null listener means tapping a provider row does nothing; the only choices are the
        // two buttons.
        dialog.setAdapter(new ProviderListAdapter(activity, items), null);
        dialog.setPositiveButton(R.string.consent_Personalized, (d, which) -> {
            consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
            // The Message is empty; the caller learns the choice from consentInformation, which is
            // set just before.
            callback.handleMessage(new Message());
        });
        dialog.setNegativeButton(R.string.consent_NonPersonalized, (d, which) -> {
            consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            callback.handleMessage(new Message());
        });
        dialog.show();
    }

    /**
     * Prepares the player for the URL: HLS or DASH by mediaType, else a progressive stream. The
     * headers (a JSON object) and the user agent go with every request; playback starts when
     * autoStart is "true".
     */
    public static void preparePlayer(Context context, SimpleExoPlayer player, String mediaUrl, String mediaType, String headers, String userAgent, String autoStart) {
        // A new factory is built on every call, so headers and user agent from an earlier channel
        // never carry over.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        // Allows a redirect between http and https, which the factory refuses by default.
        httpFactory.setAllowCrossProtocolRedirects(true);
        if (userAgent != null && !userAgent.equals("")) {
            httpFactory.setUserAgent(userAgent);
        }
        HashMap<String, String> requestHeaders = new HashMap<>();
        try {
            // Each key becomes one request header; a non-text value is sent as its text form, so
            // {"X-Id":5} sends X-Id: 5.
            JSONObject head = new JSONObject(headers);
            for (Iterator<String> keys = head.keys(); keys.hasNext(); ) {
                String key = keys.next();
                requestHeaders.put(key, head.get(key).toString());
            }
        } catch (Exception e) {
            // Null, empty or malformed header text makes the constructor throw, and the map is
            // cleared so no partial set is sent.
            requestHeaders.clear();
        }
        httpFactory.setDefaultRequestProperties(requestHeaders);
        // DefaultDataSourceFactory uses the HTTP factory for network URLs and its own sources for
        // local files, assets and content URIs.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, httpFactory);

        MediaItem mediaItem = MediaItem.fromUri(mediaUrl);
        MediaSource mediaSource;
        // The check ignores case, so "HLS" works too; a null or unknown type falls through to the
        // progressive source.
        if ("hls".equalsIgnoreCase(mediaType)) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        } else if ("dash".equalsIgnoreCase(mediaType)) {
            mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        }
        player.setMediaSource(mediaSource);
        player.prepare();
        // Anything but the exact text "true", including null, leaves the player prepared but
        // paused.
        player.setPlayWhenReady("true".equals(autoStart));
    }
}
