package d.w;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import app.media.launch.TlsFetcher;

import java.util.HashMap;
import java.util.TimeZone;

/**
 * Small helpers the app's screens and services share: the values sent with each request, the
 * failure report, service and network state, and the player.
 */
public class i0 {
    /**
     * The push token that PushMessageService stored, or "" before the first one arrives.
     */
    public static String H(Context context) {
        return context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("firebaseToken", "");
    }

    /**
     * The device's user id (ANDROID_ID), or "" when the platform has none.
     */
    public static String N0(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static String M() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Posts a failure report for the channel to ReportServerUrl on a worker thread. Nothing is
     * sent while no report server is known.
     */
    public static void H0(Activity activity, String mediaNo, String status, String openType) {
        SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
        String reportServerUrl = prefs.getString("ReportServerUrl", "");
        if (reportServerUrl.equals("")) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("DeviceNo", String.valueOf(prefs.getLong("DeviceNo", 0)));
        params.put("DeviceHash", prefs.getString("DeviceHash", ""));
        params.put("MediaNo", mediaNo);
        params.put("Status", status);
        params.put("OpenType", openType);
        new Thread(() -> new TlsFetcher().fetch(reportServerUrl, params, null, null)).start();
    }

    /**
     * Whether a service of this class is running in the app.
     */
    public static boolean a0(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean j(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static SimpleExoPlayer t0(Context context, DefaultTrackSelector trackSelector) {
        return new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
    }
}
