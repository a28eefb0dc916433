// Stand-in for the Google consent SDK (no registry serves it): it keeps the chosen status in the
// app's preferences, answers NON_PERSONALIZED until a choice is made, always places the user in
// the EEA and lists a short fixed set of ad providers. It asks no server.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

public class ConsentInformation {
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    /** The status lives in the preferences, so every instance sees the same choice. */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /** Answers on the main thread with the stored status, as the SDK answers after its request. */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // Here publisherIds are ignored and the failure callback never fires; the SDK asks
        // Google's server for those ids and can report failure.
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public List<AdProvider> getAdProviders() {
        return Arrays.asList(
                new AdProvider("1", "Example Ads", "https://ads.epg.example/privacy"),
                new AdProvider("2", "Sample Metrics", "https://metrics.epg.example/privacy"));
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.NON_PERSONALIZED.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("status", status.name()).apply();
    }
}
