package com.lanvetec.mobile.epg.android.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServerProcess;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    /** Idles the main looper until the start-up thread has posted its dialog. */
    static AlertDialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    @Test
    public void withNoServerStartupEndsOnTheServerErrorDialog() throws Exception {
        StubServerProcess.stop();
        Robolectric.buildActivity(StartupActivity.class).setup();
        AlertDialog dialog = awaitDialog();
        assertEquals("Server error", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Try again", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
