/*
 * Tests of ContactActivity's send form. Opened from MainActivity's menu, it posts to the stub
 * server and closes. Empty fields stop the send and focus the first blank field. A scripted
 * TlsFetcher shadow shows that an "error" reply is retried once and that any reply other than ok
 * leaves the form open with its text.
 */
package com.lanvetec.mobile.epg.android.free.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.lanvetec.mobile.epg.android.free.R;

import app.media.launch.TlsFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServerProcess;
import stubs.Wait;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {
    /** Gives ContactActivity's requests these replies, in order, and counts them. */
    @Implements(TlsFetcher.class)
    public static class ScriptedFetcher {
        /**
         * Filled by the test before each case; each fetch takes the first entry, so the list must
         * hold one reply per expected request.
         */
        static final List<String> replies = new ArrayList<>();
        /**
         * Reset to 0 for every case, so the count belongs to that case alone.
         */
        static int requests;

        @Implementation
        protected synchronized String fetch(String url, HashMap<String, String> postData, String headers, String userAgent) {
            requests++;
            // An extra request finds the list empty, and remove(0) throws
            // IndexOutOfBoundsException.
            return replies.remove(0);
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        // The menu test reaches the stub server process for real.
        StubServerProcess.start();
    }

    /**
     * Builds the form from the intent, types name, email and message in that order, and presses
     * send. fields must hold at least three values.
     */
    private static ContactActivity fill(Intent intent, String... fields) {
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        int[] ids = {R.id.name, R.id.email, R.id.message};
        for (int i = 0; i < 3; i++) ((EditText) activity.findViewById(ids[i])).setText(fields[i]);
        activity.findViewById(R.id.send).performClick();
        return activity;
    }

    @Test
    public void menuContactSendsAFullFormToTheServerAndCloses() throws Exception {
        // Stores a device number and hash before MainActivity is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("DB", Context.MODE_PRIVATE).edit()
                .putLong("DeviceNo", 9001).putString("DeviceHash", "0b10c4ed9001f00d").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_contact);
        ContactActivity contact = fill(shadowOf(main).getNextStartedActivity(), "Ada", "ada@epg.example", "Line one\nline two");
        // The form closing is the only sign of success this test checks.
        Wait.until("the form to close", contact::isFinishing);
    }

    @Test
    public void theFirstEmptyFieldGetsTheFocusAndNothingIsSent() {
        // With all three fields empty, the focus goes to the name.
        assertTrue(fill(new Intent(), "", "", "").findViewById(R.id.name).isFocused());
        // A single space counts as filled, so the empty email is the first blank field.
        assertTrue(fill(new Intent(), " ", "", "text").findViewById(R.id.email).isFocused());
        assertTrue(fill(new Intent(), "Ada", "ada@epg.example", "").findViewById(R.id.message).isFocused());
        // No dialog was opened, although a send shows one.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(shadows = ScriptedFetcher.class, instrumentedPackages = "app.media.launch")
    public void anErrorIsRetriedOnceAndAnyOtherAnswerKeepsTheForm() throws Exception {
        // Replies for each case: error then ok, two errors, and an empty reply followed by an ok
        // that is never used.
        String[][] cases = {{"error", "ok"}, {"error", "error"}, {"", "ok"}};
        // Expected requests: an "error" first reply causes one retry; any other first reply causes
        // none.
        int[] requests = {2, 2, 1};
        for (int i = 0; i < cases.length; i++) {
            ScriptedFetcher.replies.clear();
            ScriptedFetcher.replies.addAll(Arrays.asList(cases[i]));
            ScriptedFetcher.requests = 0;
            ContactActivity contact = fill(new Intent(), "Ada", "ada@epg.example", "Hello");
            // The dialog shown while sending closes once the last reply is handled.
            Wait.until("the reply", () -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(requests[i], ScriptedFetcher.requests);
            // Only the case whose final reply was ok finishes the activity.
            assertEquals(i == 0, contact.isFinishing());
            // The typed message survives every outcome.
            assertEquals("Hello", ((EditText) contact.findViewById(R.id.message)).getText().toString());
        }
    }
}
