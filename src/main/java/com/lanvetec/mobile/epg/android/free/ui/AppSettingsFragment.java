/*
 * Builds the settings screen from R.xml.app_preferences, stored in the "DB" shared preferences,
 * and attaches listeners to three switches. The personalized-ads switch mirrors the consent status
 * fetched for the AdMob publisher id. When a consent choice applies, toggling that switch opens
 * the consent form instead of flipping the switch. The grid-view and dark-theme switches show a
 * toast and accept the change.
 */
package com.lanvetec.mobile.epg.android.free.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.lanvetec.mobile.epg.android.free.R;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import app.media.launch.ResponseUtils;
import app.ui.tabs2.MessageForwarder;

/**
 * Settings screen. The shared preference listener is registered in onResume and removed in onPause, so the two
 * calls must stay paired.
 */
public class AppSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Kept so the async consent callback and the message handler can read the status and the ad
     * providers later.
     */
    public ConsentInformation consentInformation;
    public SwitchPreferenceCompat personalizeAdsPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The switches are stored in the "DB" preferences that the rest of the app reads.
        getPreferenceManager().setSharedPreferencesName("DB");
        setPreferencesFromResource(R.xml.app_preferences, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls onCreatePreferences, so the preferences exist before the
        // findPreference calls below.
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if(activity == null) return;

        SharedPreferences preferences = activity.getSharedPreferences("DB", Activity.MODE_PRIVATE);
        // A stored AdMobPublisherId overrides the bundled resource value; an empty id skips all
        // consent handling.
        String publisherId = preferences.getString("AdMobPublisherId", getString(R.string.admob_publisherid));
        if(publisherId != null && !publisherId.equals("")) {
            String[] publisherIds = { publisherId };
            personalizeAdsPreference = findPreference("PersonalizeAds");
            if(personalizeAdsPreference != null) {
                consentInformation = ConsentInformation.getInstance(activity);
                // The update is asynchronous; the switch keeps its stored value until a callback
                // arrives, and the failure callback leaves it unchanged.
                consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus status) {
                        // Both the UNKNOWN branch and a false isRequestLocationInEeaOrUnknown() end in
                        // the same setChecked(false)/setEnabled(false) calls. Only PERSONALIZED or NON_PERSONALIZED reaches
                        // the listener setup.
                        if(consentInformation.isRequestLocationInEeaOrUnknown()) {
                            if(status != ConsentStatus.UNKNOWN) {
                                switch(status) {
                                    case PERSONALIZED:
                                        personalizeAdsPreference.setChecked(true);
                                        break;
                                    case NON_PERSONALIZED:
                                        personalizeAdsPreference.setChecked(false);
                                        break;
                                }
                                personalizeAdsPreference.setEnabled(true);
                                // Returning false rejects the toggle itself; the switch changes
                                // only when handleMessage reads the status again after the form.
                                personalizeAdsPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                                    ResponseUtils.showConsentForm(activity, consentInformation.getAdProviders(), consentInformation, new MessageForwarder(this::handleMessage));
                                    return false;
                                });
                            } else {
                                personalizeAdsPreference.setChecked(false);
                                personalizeAdsPreference.setEnabled(false);
                            }
                        } else {
                            personalizeAdsPreference.setChecked(false);
                            personalizeAdsPreference.setEnabled(false);
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                    }

                    // Handed to the consent form through MessageForwarder; it rereads the current
                    // status and sets the switch, and UNKNOWN leaves the switch unchanged.
                    public boolean handleMessage(Message msg) {
                        switch(consentInformation.getConsentStatus()) {
                            case PERSONALIZED:
                                personalizeAdsPreference.setChecked(true);
                                break;
                            case NON_PERSONALIZED:
                                personalizeAdsPreference.setChecked(false);
                                break;
                        }
                        return false;
                    }
                });
            }
        }

        SwitchPreferenceCompat useGridViewPreference = findPreference("UseGridView");
        if(useGridViewPreference != null) {
            useGridViewPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Toast.makeText(activity, getString(R.string.preferences_AppSettings_UseGridView_Message), Toast.LENGTH_SHORT).show();
                // Returning true lets the switch store its new value in "DB" after the toast.
                return true;
            });
        }

        SwitchPreferenceCompat useDarkThemePreference = findPreference("UseDarkTheme");
        if(useDarkThemePreference != null) {
            useDarkThemePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Toast.makeText(activity, getString(R.string.preferences_AppSettings_UseDarkTheme_Message), Toast.LENGTH_SHORT).show();
                return true;
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must stay paired with the unregister call in onPause.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Left empty; changes are handled by the per-switch listeners.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

    }

}
