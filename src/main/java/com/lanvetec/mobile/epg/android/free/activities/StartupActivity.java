/*
 * Runs the app's launch sequence. It opens the splash screen, loads the device identity and server
 * URLs cached in the "DB" preferences, then on a worker thread caches fresh schedule data and
 * registers the device with init.php. The init reply is applied on the UI thread, updating both
 * these fields and the preferences, before navigateNext decides where to go. navigateNext opens
 * the update package or an update dialog when UpdateStatus is set. Otherwise it calls
 * showServerErrorDialog, which continues to MainActivity when a device number, hash and media
 * server URL are known, and shows a retry dialog when they are not.
 */
package com.lanvetec.mobile.epg.android.free.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.lanvetec.mobile.epg.android.free.R;

import app.util.helpers.Helpers;
import app.media.launch.ResponseUtils;
import app.media.launch.TlsFetcher;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class StartupActivity extends Activity
{
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    /**
     * deviceNo, deviceHash and mediaServerUrl start as the cached values and are overwritten by a
     * successful init reply. showServerErrorDialog tests them, so their values at that moment
     * decide whether MainActivity opens.
     */
    public long deviceNo;
    public String deviceHash;
    public boolean deviceStatus;
    public String mediaServerUrl;
    public String reportServerUrl;

    /**
     * Offers the update described by UpdateMessage. Update opens UpdateServer and closes this
     * screen; with no UpdateServer it falls back to showServerErrorDialog, which may still
     * continue to MainActivity. Not now, back, or tapping outside the dialog finishes the activity
     * without opening MainActivity.
     */
    public final void showUpdateDialog()
    {
        final String updateServer = prefs.getString("UpdateServer", "");

        // Show update dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(prefs.getString("UpdateMessage", ""));
        dialog.setCancelable(true);
        dialog.setPositiveButton(getString(R.string.main_Update), (dialog1, which) -> {
            if (updateServer != null && !updateServer.equals("")) {
                // Open app update url
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(updateServer));
                startActivity(intent);
                finish();
            } else {
                showServerErrorDialog();
            }
        });
        dialog.setNegativeButton(getString(R.string.main_NotNow), (dialogInterface, i) -> finish());
        dialog.setOnCancelListener(dialog1 -> finish());
        dialog.show();
    }

    public final void showServerErrorDialog()
    {
        // All three must be present. For example, a first launch with no network keeps deviceNo 0
        // and shows the dialog, while a later offline launch with cached values goes straight to
        // MainActivity.
        if (deviceNo > 0 && !deviceHash.equals("") && !mediaServerUrl.equals("")) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // Show server error dialog
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.servererror_Title);
            dialog.setMessage(getText(R.string.servererror_Message));
            dialog.setCancelable(true);
            dialog.setPositiveButton(getText(R.string.servererror_TryAgain), (dialog1, i) -> {
                // Try again starts a fresh StartupActivity and finishes this one, so the whole
                // sequence, splash included, runs again.
                startActivity(new Intent(this, StartupActivity.class));
                finish();
            });
            dialog.setNegativeButton(getText(R.string.servererror_Cancel), (dialog1, i) -> finish());
            dialog.setOnCancelListener(dialog1 -> finish());
            dialog.show();
        }
    }

    public final void navigateNext()
    {
        // Guards against the UI callback arriving after the activity has begun finishing.
        if (!isFinishing()) {
            if (prefs.getBoolean("UpdateStatus", false)) {
                String updatePackageName = prefs.getString("UpdatePackageName", "");

                // An installed package named by UpdatePackageName is launched in its own task.
                // When the name is not set, or the package is not installed,
                // getLaunchIntentForPackage yields no intent and the update dialog is shown
                // instead.
                if (updatePackageName != null && !updatePackageName.equals("")) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(updatePackageName);

                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        // Show update dialog
                        showUpdateDialog();
                    }
                } else {
                    // Show update dialog
                    showUpdateDialog();
                }
            } else {
                showServerErrorDialog();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The splash screen shows while the requests below run.
        startActivity(new Intent(this, SplashActivity.class));

        prefs = getSharedPreferences("DB", MODE_PRIVATE);
        // One editor is shared by the worker thread and the UI callback; the worker's apply
        // happens before the callback is posted.
        editor = prefs.edit();
        // Defaults of 0 and empty strings mark a device that has never completed init.
        deviceNo = prefs.getLong("DeviceNo", 0);
        deviceHash = prefs.getString("DeviceHash", "");
        deviceStatus = prefs.getBoolean("DeviceStatus", true);
        mediaServerUrl = prefs.getString("MediaServerUrl", "");
        reportServerUrl = prefs.getString("ReportServerUrl", "");

        new Thread(() -> {
            // Do the task

            // Working with schedule data
            String scheduleResponse = new TlsFetcher().fetch("https://www." + getString(R.string.app_host) + "/epg/get.php",
                    null, null,  null);

            String scheduleData = "";

            // Schedule data is cached only on a real reply; on failure the previously stored
            // ScheduleData stays.
            if (!scheduleResponse.equals("") && !scheduleResponse.equals("error")) {
                scheduleData = ResponseUtils.decodeResponse(scheduleResponse);
                // For example, "Tom&#39;s" becomes "Tom's".
                scheduleData = scheduleData.replace("&#39;", "'");

                editor.putString("ScheduleData", scheduleData);
                editor.apply();
            }

            // Working with device data
            String deviceManufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
            String deviceModel = Build.MODEL != null ? Build.MODEL : "";
            String osVersion = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";

            // Do HTTP params
            HashMap<String, String> httpParams = new HashMap<>();
            httpParams.put("DeviceNo", String.valueOf(deviceNo));
            httpParams.put("DeviceHash", deviceHash);
            httpParams.put("DeviceStatus", String.valueOf(deviceStatus));
            httpParams.put("Token", Helpers.getPushToken(this));
            httpParams.put("UserID", Helpers.getUserId(this));
            httpParams.put("DeviceManufacturer", deviceManufacturer);
            httpParams.put("DeviceModel", deviceModel);
            httpParams.put("OsLanguage", Locale.getDefault().toString());
            httpParams.put("OsVersion", osVersion);
            // Seconds since the epoch: 12345678 ms becomes "12345".
            httpParams.put("Time", String.valueOf(System.currentTimeMillis() / 1000));
            httpParams.put("TimeZone", Helpers.getTimeZoneId());

            String applicationName;

            try {
                PackageManager packageManager = getPackageManager();
                // Reads the app's own label; on NameNotFoundException, AppName is sent empty.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
                applicationName = packageManager.getApplicationLabel(applicationInfo).toString();
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                applicationName = "";
            }

            httpParams.put("AppName", applicationName);
            httpParams.put("PackageName", getPackageName());
            // Version values are fixed strings, matching the 1.0 segment of the init URL.
            httpParams.put("VersionCode", String.valueOf(1));
            httpParams.put("VersionName", "1.0");

            // Working with application data
            String initUrl = "https://apps." + getString(R.string.app_host) + "/" + getPackageName() + "/1.0/init.php";
            String response = new TlsFetcher().fetch(initUrl, httpParams, null, null);

            // Only an "error" reply is retried, and only once.
            if (response.equals("error")) {
                response = new TlsFetcher().fetch(initUrl, httpParams, null, null);
            }

            // Decoding applies only to a real reply; "" and "error" reach the UI callback
            // unchanged.
            if (!response.equals("") && !response.equals("error")) {
                response = ResponseUtils.decodeResponse(response);
            }

            final String finalResponse = response;

            runOnUiThread(() -> {
                // Any failure, whether no reply or a parse error, still ends in navigateNext,
                // which then works from whatever values the fields hold.
                if (!finalResponse.equals("") && !finalResponse.equals("error")) {
                    try {
                        JSONObject responseObject = new JSONObject(finalResponse);
                        // Fields are assigned before navigateNext so its checks see the new
                        // identity. A missing key throws partway: fields already read keep their
                        // new values, apply is not reached, and later fields keep their cached
                        // values. For example, a reply without mediaServerUrl leaves the new
                        // deviceNo in memory but the old media server URL.
                        deviceNo = responseObject.getLong("deviceNo");
                        deviceHash = responseObject.getString("deviceHash");
                        deviceStatus = responseObject.getBoolean("deviceStatus");
                        editor.putLong("DeviceNo", deviceNo);
                        editor.putString("DeviceHash", deviceHash);
                        editor.putBoolean("DeviceStatus", deviceStatus);
                        editor.putString("UpdateMessage", responseObject.getString("updateMessage"));
                        editor.putString("UpdatePackageName", responseObject.getString("updatePackageName"));
                        editor.putString("UpdateServer", responseObject.getString("updateServer"));
                        editor.putBoolean("UpdateStatus", responseObject.getBoolean("updateStatus"));
                        editor.putInt("AdsPeriod", responseObject.getInt("adsPeriod"));
                        editor.putInt("AdsTimeout", responseObject.getInt("adsTimeout"));
                        editor.putBoolean("AdMobBannerAds", responseObject.getBoolean("adMobBannerAds"));
                        editor.putBoolean("AdMobInterstitialAds", responseObject.getBoolean("adMobInterstitialAds"));
                        mediaServerUrl = responseObject.getString("mediaServerUrl");
                        reportServerUrl = responseObject.getString("reportServerUrl");
                        editor.putString("MediaServerUrl", mediaServerUrl);
                        editor.putString("ReportServerUrl", reportServerUrl);
                        editor.apply();
                        navigateNext();
                    } catch (Exception e) {
                        navigateNext();
                    }
                } else {
                    navigateNext();
                }
            });
        }).start();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
