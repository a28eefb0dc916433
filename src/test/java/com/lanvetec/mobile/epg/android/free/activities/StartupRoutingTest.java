/*
 * Tests StartupActivity.navigateNext directly, without any network. routed builds an activity that
 * has not been started, fills in the fields its worker would set, and calls navigateNext; the
 * update keys are committed to the shared "DB" preferences beforehand. click presses or cancels
 * the latest dialog and drains the main looper so the button's handler runs, and next pops the
 * next intent the application started. Together they cover the update dialog, launching an
 * installed update package, plain routing to MainActivity, and the server-error dialog with its
 * buttons.
 */
package com.lanvetec.mobile.epg.android.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The three ways out of start-up, from the answer stored in the "DB" preferences (StartupActivity.navigateNext). */
@RunWith(RobolectricTestRunner.class)
public class StartupRoutingTest {
    static final String MAIN = MainActivity.class.getName();
    /**
     * Every activity built here is given this same preferences object, so values committed before
     * routed are exactly what navigateNext reads.
     */
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DB", 0);

    /** StartupActivity as its worker thread leaves it: fields from the answer, then navigateNext. */
    StartupActivity routed(boolean registered) {
        // Built without setup, so onCreate never runs and no request is made; only the fields set
        // below shape the routing.
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).get();
        startup.prefs = prefs;
        // A registered device has a non-zero number, a hash and a media server URL. An
        // unregistered one has 0 and empty strings, which without a pending update leads to the
        // server-error dialog.
        startup.deviceNo = registered ? 9001 : 0;
        startup.deviceHash = registered ? "0b10c4ed9001f00d" : "";
        startup.mediaServerUrl = registered ? "https://www.epg.example/epg/media.php" : "";
        startup.navigateNext();
        return startup;
    }

    /** Presses a button of the dialog shown last, or cancels it (0). */
    static AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The DialogInterface button constants are negative, so 0 can never be a button and is
        // used to mean cancel.
        if (button == 0) dialog.cancel(); else dialog.getButton(button).performClick();
        // AlertDialog delivers button clicks through a message on the main looper, so the looper
        // is idled before callers check finishing or started intents.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The class, or the action and address, of the next activity started; null for none. */
    static String next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void updateDialogUpdateOpensUpdateServerWhileNotNowAndCancelFinish() {
        // UpdateStatus true leads navigateNext to the update dialog, which shows UpdateMessage;
        // UpdateServer is the address that "Update" opens.
        prefs.edit().putBoolean("UpdateStatus", true).putString("UpdateMessage", "A new version")
                .putString("UpdateServer", "https://apps.epg.example/update/").commit();
        StartupActivity startup = routed(true);
        AlertDialog dialog = click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("A new version", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(Intent.ACTION_VIEW + " https://apps.epg.example/update/", next());
        assertTrue(startup.isFinishing());

        // Each pass routes again to get a fresh dialog. Both "Not now" and a plain cancel finish
        // start-up without starting anything.
        for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, 0 }) {   // "Not now", cancel
            startup = routed(true);
            click(button);
            assertTrue(startup.isFinishing());
            assertNull(next());
        }

        // no UpdateServer: "Update" falls back to the server-error path, which opens MainActivity for a registered device
        prefs.edit().putString("UpdateServer", "").commit();
        routed(true);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MAIN, next());
    }

    @Test
    public void anInstalledUpdatePackageIsLaunchedInsteadOfTheDialog() {
        // Registers a launcher activity under a MAIN/LAUNCHER intent restricted to the package, so
        // the package manager reports the package as installed with that entry point.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "org.example.guide";
        launcher.activityInfo.name = "org.example.guide.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.guide"), launcher);
        prefs.edit().putBoolean("UpdateStatus", true).putString("UpdatePackageName", "org.example.guide").commit();

        StartupActivity startup = routed(true);
        // peek leaves the intent queued so that next() can still read its class. The launch
        // carries FLAG_ACTIVITY_NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(startup).peekNextStartedActivity().getFlags());
        assertEquals("org.example.guide.Main", next());
        assertTrue(startup.isFinishing());
        // No dialog has been shown at any point in this test.
        assertNull(ShadowDialog.getLatestDialog());

        prefs.edit().putString("UpdatePackageName", "org.example.missing").commit();   // not installed: the dialog
        routed(true);
        // The dialog is recognised as the update dialog by its "Update" button.
        assertEquals("Update", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void withoutAnUpdateARegisteredDeviceOpensMainActivityAndAnUnregisteredOneGetsTheServerError() {
        // Nothing has been committed to the preferences in this test, so UpdateStatus is unset and
        // routing goes straight to the registered case.
        assertTrue(routed(true).isFinishing());
        assertEquals(MAIN, next());

        StartupActivity startup = routed(false);
        click(DialogInterface.BUTTON_POSITIVE);   // "Try again"
        // "Try again" starts StartupActivity afresh and finishes the current instance.
        assertEquals(StartupActivity.class.getName(), next());
        assertTrue(startup.isFinishing());

        for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, 0 }) {   // "Cancel", cancel
            startup = routed(false);
            click(button);
            assertTrue(startup.isFinishing());
            assertNull(next());
        }

        startup = Robolectric.buildActivity(StartupActivity.class).get();   // closed while the request ran: goes nowhere
        startup.finish();
        // Finishing before navigateNext runs is enough to keep it from starting anything.
        startup.navigateNext();
        assertNull(next());
    }
}
