package com.lanvetec.mobile.epg.android.free.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import androidx.preference.SwitchPreferenceCompat;

import com.lanvetec.mobile.epg.android.free.R;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import d.s.f_2;

import app.media.launch.ResponseUtils;
import app.ui.tabs2.MessageForwarder;

/**
 * Settings screen. The shared preference listener is registered in a0 and removed in W, so the two
 * calls must stay paired.
 */
public class AppSettingsFragment extends f_2 implements SharedPreferences.OnSharedPreferenceChangeListener {

    public ConsentInformation consentInformation;
    public SwitchPreferenceCompat personalizeAdsPreference;

    @Override
    public void L(Bundle savedInstanceState) {
        super.L(savedInstanceState);
        Activity activity = j();
        // Without an activity there is no preference store and no context for toasts, so all setup
        // is skipped.
        if(activity == null) return;

        SharedPreferences preferences = activity.getSharedPreferences("DB", Activity.MODE_PRIVATE);
        // A stored publisher ID takes precedence, and the resource string is only the fallback. If
        // the result is null or empty, consent setup is skipped and the PersonalizeAds switch is
        // left as the layout defines it.
        String publisherId = preferences.getString("AdMobPublisherId", x(R.string.admob_publisherid));
        if(publisherId != null && !publisherId.equals("")) {
            // The consent lookup takes an array, but only this one ID is ever passed.
            String[] publisherIds = { publisherId };
            personalizeAdsPreference = d("PersonalizeAds");
            if(personalizeAdsPreference != null) {
                consentInformation = ConsentInformation.e(activity);
                consentInformation.j(publisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void b(ConsentStatus status) {
                        // Both the UNKNOWN branch and a false g() end in the same
                        // X(false)/U(false) calls. Only PERSONALIZED or NON_PERSONALIZED reaches
                        // the listener setup.
                        if(consentInformation.g()) {
                            if(status != ConsentStatus.UNKNOWN) {
                                switch(status) {
                                    case PERSONALIZED:
                                        personalizeAdsPreference.X(true);
                                        break;
                                    case NON_PERSONALIZED:
                                        personalizeAdsPreference.X(false);
                                        break;
                                }
                                personalizeAdsPreference.U(true);
                                // Returning false rejects the direct toggle. The switch only moves
                                // through the consent form, which receives this listener wrapped
                                // in MessageForwarder.
                                personalizeAdsPreference.f = (preference, newValue) -> {
                                    ResponseUtils.showConsentForm(activity, consentInformation.b(), consentInformation, new MessageForwarder(this));
                                    return false;
                                };
                            } else {
                                personalizeAdsPreference.X(false);
                                personalizeAdsPreference.U(false);
                            }
                        } else {
                            personalizeAdsPreference.X(false);
                            personalizeAdsPreference.U(false);
                        }
                    }

                    @Override
                    public void a(String errorDescription) {
                    }

                    // Reads the status from consentInformation, not from the message. UNKNOWN
                    // leaves the switch unchanged.
                    public boolean handleMessage(Message msg) {
                        switch(consentInformation.c()) {
                            case PERSONALIZED:
                                personalizeAdsPreference.X(true);
                                break;
                            case NON_PERSONALIZED:
                                personalizeAdsPreference.X(false);
                                break;
                        }
                        return false;
                    }
                });
            }
        }

        SwitchPreferenceCompat useGridViewPreference = d("UseGridView");
        if(useGridViewPreference != null) {
            // Returning true lets the new value be stored; the toast is only a notice.
            useGridViewPreference.f = (preference, newValue) -> {
                Toast.makeText(activity, x(R.string.preferences_AppSettings_UseGridView_Message), Toast.LENGTH_SHORT).show();
                return true;
            };
        }

        SwitchPreferenceCompat useDarkThemePreference = d("UseDarkTheme");
        if(useDarkThemePreference != null) {
            useDarkThemePreference.f = (preference, newValue) -> {
                Toast.makeText(activity, x(R.string.preferences_AppSettings_UseDarkTheme_Message), Toast.LENGTH_SHORT).show();
                return true;
            };
        }
    }

    @Override
    public void a0() {
        super.a0();
        // Must stay paired with the unregister call in W.
        W.b().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void W() {
        super.W();
        W.b().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

    }

}
