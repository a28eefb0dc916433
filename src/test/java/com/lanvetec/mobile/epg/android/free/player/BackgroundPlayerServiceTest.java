/*
 * Follows one background audio session from MainActivity into BackgroundPlayerService. startPlayer
 * with PlayerType "background" starts the service, which the test then creates and starts by hand
 * from the recorded intent. The test checks the foreground notification with id 1, the controller
 * strip in MainActivity showing the channel name and then the stream's title, and the handling of
 * phone-state broadcasts. It then checks that a second start command replaces the stream and that
 * the strip's play button stops the service. The static fullTitle is compared with both the strip
 * and the notification, and the service's player and timer fields are read directly.
 */
package com.lanvetec.mobile.epg.android.free.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.lanvetec.mobile.epg.android.free.R;
import com.lanvetec.mobile.epg.android.free.activities.MainActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServerProcess;
import stubs.Wait;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPlayerServiceTest {
    @Test
    public void backgroundPlayerShowsNotificationOneAndTheStripWithTheStreamTitleAndPausesForCalls() throws Exception {
        StubServerProcess.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startPlayer(new Intent().putExtra("PlayerType", "background").putExtra("MediaNo", "2").putExtra("MediaName", "Lantern FM")
                .putExtra("MediaUrl", "https://www.epg.example/radio/2").putExtra("MediaType", "mp3").getExtras());
        // startCommand(0, 1) delivers the recorded intent with start id 1.
        ServiceController<BackgroundPlayerService> controller =
                Robolectric.buildService(BackgroundPlayerService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        BackgroundPlayerService service = controller.get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Lantern FM", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        View strip = main.findViewById(R.id.BackgroundControllerRelativeLayout);
        TextView name = strip.findViewById(R.id.MediaName), description = strip.findViewById(R.id.Description);
        // The strip is updated through the main looper, so the looper is idled before the first
        // reads.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals("Lantern FM", name.getText().toString());
        // the title check runs at once, then every 10 s: the stream's ICY title replaces the app name
        List<String> shows = List.of("Night Moves", "Wake Up with Lantern", "Afternoon Hits", "Rock Hour", "Chart Countdown", "Acoustic Sessions", "Request Show");
        // The test accepts any of the titles the stub stream may send; the title shows up in the
        // strip's description view.
        Wait.until("the stream's title", () -> shows.contains(description.getText().toString()));
        assertEquals(description.getText().toString(), BackgroundPlayerService.fullTitle);
        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1);
        // The notification under id 1 carries the same title as its text.
        assertEquals(BackgroundPlayerService.fullTitle, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // ringing pauses (with a toast) only while playing, off-hook pauses, idle resumes
        String[] states = {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_OFFHOOK,
                TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE};
        for (int i = 0; i < states.length; i++) {
            service.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, states[i]));
            shadowOf(Looper.getMainLooper()).idle();
            // Step by step: ringing while playing pauses and shows the toast; idle resumes;
            // off-hook pauses; the second ringing arrives while already paused, so no new toast
            // appears and the count stays at 1; idle resumes again.
            assertEquals(i + " " + states[i], states[i].equals(TelephonyManager.EXTRA_STATE_IDLE), service.player.getPlayWhenReady());
            assertEquals(1, ShadowToast.shownToastCount());
        }
        assertEquals("Playback paused", ShadowToast.getTextOfLatestToast());

        // another channel replaces the stream: the first player and its title checks end
        SimpleExoPlayer first = service.player;
        // The old player and timer are kept before the second start so they can be checked after
        // being replaced.
        Timer checks = service.timer;
        // withIntent swaps the intent on the same controller, so the same service instance
        // receives start id 2.
        controller.withIntent(new Intent().putExtra("MediaName", "Harbour News 24").putExtra("MediaUrl", "https://www.epg.example/stream/harbour.m3u8")).startCommand(0, 2);
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        // Scheduling on a cancelled java.util.Timer throws IllegalStateException, which shows that
        // the old title checks were stopped.
        assertThrows(IllegalStateException.class, () -> checks.schedule(new TimerTask() { public void run() {} }, 0));

        strip.findViewById(R.id.playButton).performClick();
        // The strip's play button hides the strip and stops the service; the shadow records the
        // stop as the next stopped service.
        assertEquals(View.GONE, strip.getVisibility());
        assertEquals(BackgroundPlayerService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the service is destroyed and the looper has run, the strip's description is
        // cleared.
        assertEquals("", description.getText().toString());
    }
}
