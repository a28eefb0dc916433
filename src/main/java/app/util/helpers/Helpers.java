/*
 * Static helpers with no shared state. They fall into arithmetic and string-joining wrappers,
 * reads from the private "DB" preferences file, a failure report posted on its own thread, service
 * and network checks, and a player builder. Each call is independent, so they can be used in any
 * order.
 */
package app.util.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import app.media.launch.TlsFetcher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

/**
 * Small helpers the app's screens and services share: the values sent with each request, the
 * failure report, service and network state, and the player.
 */
public class Helpers {
    /**
     * This is not a range mapping. It subtracts minIn, multiplies by maxIn and adds toAdd. For
     * example, (5, 2, 3, 1) gives (5 - 2) * 3 + 1 = 10.
     */
    public static float remapFloat(float value, float minIn, float maxIn, float toAdd) {
        return (value - minIn) * maxIn + toAdd;
    }

    /**
     * The multiplication happens before the division in int arithmetic, so a large x * scale can
     * overflow, and the division truncates toward zero. For example, (7, 3, 2, 1) gives 21 / 2 =
     * 10, plus 1 = 11.
     */
    public static int scaleInt(int x, int scale, int divisor, int add) {
        return (x * scale) / divisor + add;
    }

    public static String concatInt(String prefix, int n) {
        return prefix + n;
    }

    public static String concatLong(String prefix, long l) {
        return prefix + l;
    }

    public static String concatFragment(String prefix, Fragment f, String suffix) {
        return prefix + f + suffix;
    }

    public static String concatPair(String s1, String s2) {
        return s1 + s2;
    }

    public static String concatTriple(String s1, String s2, String s3) {
        return s1 + s2 + s3;
    }

    /**
     * Appends into the caller's builder, which stays changed. The returned string includes
     * anything the builder already held.
     */
    public static String appendPair(StringBuilder builder, String s1, String s2) {
        builder.append(s1);
        builder.append(s2);
        return builder.toString();
    }

    /**
     * Same as appendPair, but appends the parser's current position description before s.
     */
    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String s) {
        builder.append(parser.getPositionDescription());
        builder.append(s);
        return builder.toString();
    }

    /**
     * capacity only sets the initial buffer size, and the builder grows past it as needed.
     */
    public static StringBuilder newBuilderWithCapacity(int capacity, String s1, String s2, String s3, String s4) {
        return new StringBuilder(capacity).append(s1).append(s2).append(s3).append(s4);
    }

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder().append(s);
    }

    /**
     * String.valueOf turns null into "null", so a null s counts as 4. For example, ("abc", 2)
     * gives 5.
     */
    public static int lengthPlus(String s, int n) {
        return String.valueOf(s).length() + n;
    }

    public static StringBuilder newBuilderFromParts(String s, int n, String extra) {
        return new StringBuilder().append(s).append(n).append(extra);
    }

    /**
     * Logs msg followed directly by n, so ("count=", 3) logs "count=3" at warning level under tag.
     */
    public static void logWarning(String msg, int n, String tag) {
        Log.w(tag, msg + n);
    }

    /**
     * Appends the fragment's toString to the caller's builder, then logs the whole builder at
     * debug level.
     */
    public static void logFragment(StringBuilder stringBuilder, Fragment f, String tag) {
        stringBuilder.append(f);
        Log.d(tag, stringBuilder.toString());
    }

    public static String buildIntString(int capacity, String s, int n) {
        return new StringBuilder(capacity).append(s).append(n).toString();
    }

    public static String buildMixedString(int capacity, String s, int n, String s2, int n2) {
        return new StringBuilder(capacity).append(s).append(n).append(s2).append(n2).toString();
    }

    public static String buildString2(int capacity, String s, String s2) {
        return new StringBuilder(capacity).append(s).append(s2).toString();
    }

    public static String buildString3(int capacity, String s, String s2, String s3) {
        return new StringBuilder(capacity).append(s).append(s2).append(s3).toString();
    }

    public static String buildString4(int capacity, String s, String s2, String s3, String s4) {
        return new StringBuilder(capacity).append(s).append(s2).append(s3).append(s4).toString();
    }

    /**
     * The push token that PushMessageService stored, or "" before the first one arrives.
     */
    public static String getPushToken(Context context) {
        return context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("firebaseToken", "");
    }

    /**
     * The device's user id (ANDROID_ID), or "" when the platform has none.
     */
    public static String getUserId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /**
     * Returns the default zone's identifier string, such as "Europe/London", not an offset.
     */
    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Posts a failure report for the channel to ReportServerUrl on a worker thread. Nothing is
     * sent while no report server is known.
     */
    public static void sendFailureReport(Activity activity, String mediaNo, String status, String openType) {
        SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
        String reportServerUrl = prefs.getString("ReportServerUrl", "");
        if (reportServerUrl.equals("")) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // DeviceNo is stored as a long and sent as a decimal string, "0" when absent. DeviceHash
        // is sent as "" when absent.
        params.put("DeviceNo", String.valueOf(prefs.getLong("DeviceNo", 0)));
        params.put("DeviceHash", prefs.getString("DeviceHash", ""));
        params.put("MediaNo", mediaNo);
        params.put("Status", status);
        params.put("OpenType", openType);
        // All values are read before the thread starts. Each report gets a new thread, so the
        // caller never blocks, and the fetch result or any exception stays on that thread.
        new Thread(() -> new TlsFetcher().fetch(reportServerUrl, params, null, null)).start();
    }

    /**
     * Whether a service of this class is running in the app.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Services are matched by fully qualified class name across every entry the manager
            // returns. A null manager means false.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is true only for an active network that reports connected. A missing manager or no
        // active network gives false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static SimpleExoPlayer buildPlayer(Context context, DefaultTrackSelector trackSelector) {
        // Builds a new player on each call with the given track selector. The caller owns it and
        // has to release it.
        return new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
    }
}
