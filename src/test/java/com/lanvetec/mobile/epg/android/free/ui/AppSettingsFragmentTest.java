/*
 * Opens AppSettingsFragment in PreferencesActivity and taps its switches through the preference
 * list, as a user would. The grid-view and dark-theme switches must write to the "DB" preferences
 * and take effect in a newly built MainActivity. The personalize-ads switch must change only
 * through the consent dialog, whose list is a ProviderListAdapter. open() builds the activity and
 * idles the main looper before looking the fragment up. tap() clicks a row found by key, idles
 * again and returns the preference for its checked state. The consent stub's stored status and
 * fixed provider list feed the last two tests.
 */
package com.lanvetec.mobile.epg.android.free.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.lanvetec.mobile.epg.android.free.R;
import com.lanvetec.mobile.epg.android.free.activities.MainActivity;
import com.lanvetec.mobile.epg.android.free.activities.PreferencesActivity;

import app.schedule.ProviderListAdapter;
import app.ui.tabs2.MediaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsFragmentTest {
    /**
     * The preferences file the settings write to; the tests read it directly to see what a tap
     * stored.
     */
    private final SharedPreferences db = RuntimeEnvironment.getApplication().getSharedPreferences("DB", Context.MODE_PRIVATE);

    private static AppSettingsFragment open(Intent intent) {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        // Idling runs work posted during setup, such as the consent answer the stub posts to the
        // main looper, before the fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AppSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Taps the switch's row in the settings list. */
    private static SwitchPreferenceCompat tap(AppSettingsFragment fragment, String key) {
        RecyclerView list = fragment.getListView();
        // The position comes from the preference adapter by key; the row must already be laid out,
        // or findViewHolderForAdapterPosition gives null here.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.findPreference(key);
    }

    /**
     * Checks the latest dialog is the consent form listing the stub's two providers, presses the
     * given button and idles so the click's handlers finish.
     */
    private static void chooseInConsentForm(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter providers = dialog.getListView().getAdapter();
        assertTrue(providers instanceof ProviderListAdapter);
        assertEquals(2, providers.getCount());
        TextView name = providers.getView(1, null, dialog.getListView()).findViewById(R.id.ProviderName);
        assertEquals("Sample Metrics", name.getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuSettingsSwitchesChangeTheChannelsTabAndTheTheme() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        AppSettingsFragment settings = open(shadowOf(main).getNextStartedActivity());
        // The grid switch starts on and a tap turns it off; the dark-theme switch starts off and a
        // tap turns it on.
        assertFalse(tap(settings, "UseGridView").isChecked());
        assertTrue(tap(settings, "UseDarkTheme").isChecked());
        // Each fallback is the opposite of the expected value, so these pass only if the tap
        // stored a value.
        assertFalse(db.getBoolean("UseGridView", true));
        assertTrue(db.getBoolean("UseDarkTheme", false));

        // A fresh MainActivity reads the stored choices when it is created, so the channel list
        // and theme show both taps.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView channels = ((MediaFragment) main.pagerAdapter.getItem(0)).recyclerView;
        assertFalse(channels.getLayoutManager() instanceof GridLayoutManager);
        TypedValue primary = new TypedValue();
        main.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        // 0xFF212121 is the colorPrimary the dark theme is expected to resolve to.
        assertEquals(0xFF212121, primary.data);
    }

    @Test
    public void personalizeAdsMovesOnlyThroughTheConsentForm() {
        AppSettingsFragment settings = open(new Intent());
        assertTrue(settings.personalizeAdsPreference.isEnabled());
        // Tapping the unchecked switch leaves it unchecked; it only opens the consent form.
        assertFalse(tap(settings, "PersonalizeAds").isChecked());
        chooseInConsentForm(DialogInterface.BUTTON_POSITIVE);
        // The positive button both checks the switch and stores true under "PersonalizeAds".
        assertTrue(settings.personalizeAdsPreference.isChecked());
        assertTrue(db.getBoolean("PersonalizeAds", false));
        // Tapping the checked switch likewise leaves it checked until the form's answer arrives.
        assertTrue(tap(settings, "PersonalizeAds").isChecked());
        chooseInConsentForm(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(db.getBoolean("PersonalizeAds", true));
    }

    @Test
    public void unknownConsentDisablesTheSwitchAndNoPublisherIdLeavesItPlain() {
        // Stored before the fragment opens, so the answer the stub posts reports UNKNOWN.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.UNKNOWN);
        SwitchPreferenceCompat ads = open(new Intent()).personalizeAdsPreference;
        assertFalse(ads.isEnabled() || ads.isChecked());

        // commit() writes at once, so the next open reads the empty publisher id; the tap then
        // checks the switch with no dialog shown.
        db.edit().putString("AdMobPublisherId", "").commit();
        assertTrue(tap(open(new Intent()), "PersonalizeAds").isChecked());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
