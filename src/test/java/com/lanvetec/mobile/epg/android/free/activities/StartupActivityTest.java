/*
 * Runs StartupActivity end to end under Robolectric, once with the stub server stopped and once
 * with it running. Without a server, start-up must end on a "Server error" dialog offering "Try
 * again" and "Cancel". With a server it must store the device number, device hash and schedule in
 * the "DB" preferences, finish, and start both SplashActivity and MainActivity. A MainActivity
 * built afterwards must then list seven channels.
 */
package com.lanvetec.mobile.epg.android.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvetec.mobile.epg.android.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServerProcess;
import stubs.Wait;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    @Test
    public void withNoServerStartupEndsOnTheServerErrorDialog() throws Exception {
        StubServerProcess.stop();
        Robolectric.buildActivity(StartupActivity.class).setup();
        // The dialog appears only after start-up's background work fails, so the test polls for it
        // instead of reading it right after setup.
        Wait.until("a dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Server error", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Try again", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void startupRegistersTheDeviceAndOpensMainActivityWithTheChannels() throws Exception {
        StubServerProcess.start();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Wait.until("start-up to finish", startup::isFinishing);
        SharedPreferences prefs = startup.getSharedPreferences("DB", 0);
        // Registration must leave a positive DeviceNo and a non-empty DeviceHash; ScheduleData
        // holds a JSON array, hence the check for "[".
        assertTrue(prefs.getLong("DeviceNo", 0) > 0);
        assertNotEquals("", prefs.getString("DeviceHash", ""));
        assertTrue(prefs.getString("ScheduleData", "").startsWith("["));

        List<String> started = new ArrayList<>();
        // Drains every started intent, because the order in which SplashActivity and MainActivity
        // were started is not asserted.
        for (Intent next; (next = shadowOf(startup).getNextStartedActivity()) != null; ) {
            started.add(next.getComponent().getClassName());
        }
        assertTrue(started.contains(SplashActivity.class.getName()));
        assertTrue(started.contains(MainActivity.class.getName()));
        // A fresh MainActivity is built because Robolectric records started intents without
        // launching them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView channels = activity.findViewById(R.id.mediaRecyclerView);
        Wait.until("the channels", () -> channels.getAdapter().getItemCount() == 7);
        // mediaItems is static, so it is read from the class rather than from the activity.
        assertEquals("Harbour News 24", MainActivity.mediaItems.get(0).name);
    }
}
