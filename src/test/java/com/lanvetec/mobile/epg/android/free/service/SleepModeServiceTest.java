/*
 * Drives SleepModeService under Robolectric along three paths. Choosing the second sleep-mode
 * entry in MainActivity must start the service with a Time extra of 30. A one-minute run must hand
 * over from the minute timer to a second timer, and ticks of SleepModeCountdownTask must then stop
 * BackgroundPlayerService, PopupPlayerService and the service itself, in that order. A repeated
 * start command followed by the notification's stop intent must leave no new Timer thread and no
 * stop receiver behind. start() and stopped() are shared by these tests; stopped() reads the
 * application shadow's record of stopped services one entry per call.
 */
package com.lanvetec.mobile.epg.android.free.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.lanvetec.mobile.epg.android.free.R;
import com.lanvetec.mobile.epg.android.free.activities.MainActivity;
import com.lanvetec.mobile.epg.android.free.player.BackgroundPlayerService;
import com.lanvetec.mobile.epg.android.free.player.PopupPlayerService;
import com.lanvetec.mobile.epg.android.free.task.SleepModeCountdownTask;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubs.Wait;

@RunWith(RobolectricTestRunner.class)
public class SleepModeServiceTest {
    /**
     * The shadow of this application records every service start and stop made during a test,
     * which the assertions read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * onCreate runs first, then one start command with flags 0 and startId 1, with the minutes
     * carried in the "Time" extra.
     */
    private static ServiceController<SleepModeService> start(int minutes) {
        return Robolectric.buildService(SleepModeService.class, new Intent().putExtra("Time", minutes)).create().startCommand(0, 1);
    }

    /**
     * Each call removes and returns the oldest stop still recorded, so consecutive calls give the
     * stops in order; null means no stop is left.
     */
    private String stopped() {
        Intent intent = shadowOf(app).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void menuChoiceStartsTheSleepTimerWithItsMinutes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_sleepmode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("30 minutes", dialog.getListView().getAdapter().getItem(1));
        // Position 1 is the entry checked just above to read "30 minutes", so the started intent
        // must carry 30.
        dialog.getListView().performItemClick(null, 1, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SleepModeService.class.getName(), started.getComponent().getClassName());
        assertEquals(30, started.getIntExtra("Time", 0));
    }

    @Test
    public void lastMinuteCountsDownInTenSecondStepsThenStopsBothPlayersAndItself() throws Exception {
        SleepModeService longer = start(2).get();
        // A two-minute run counts whole minutes first; after one minute, 2 → 1, the second timer
        // must not exist yet.
        Wait.until("the first minute", () -> longer.remainingMinutes == 1);
        assertNull(longer.secondTimer);
        // onDestroy is called by hand so this first service's timer does not keep ticking while
        // the second part runs.
        longer.onDestroy();

        SleepModeService service = start(1).get();
        Wait.until("the hand-over", () -> service.secondTimer != null);
        // Cancelling the second timer at once stops clock-driven ticks, so only the task runs
        // below change remainingSeconds.
        service.secondTimer.cancel();
        assertNull(service.minuteTimer);
        assertEquals(60, service.remainingSeconds);
        SleepModeCountdownTask task = new SleepModeCountdownTask(service);
        // With 60 seconds left and ten-second steps, five runs bring it to 10 and must not stop
        // anything yet.
        for (int i = 0; i < 5; i++) task.run();
        assertNull(stopped());
        // The sixth run reaches 0 and is expected to stop both players and then the service.
        task.run();
        assertEquals(BackgroundPlayerService.class.getName(), stopped());
        assertEquals(PopupPlayerService.class.getName(), stopped());
        assertEquals(SleepModeService.class.getName(), stopped());
    }

    @Test
    public void aNewChoiceAndTheNotificationsStopLeaveNoTimerRunning() throws Exception {
        // Threads alive before the test, so that only timers created by this test count below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A second start command (startId 2) on the same running service, as a new choice from the
        // menu sends.
        ServiceController<SleepModeService> controller = start(45).startCommand(0, 2);
        shadowOf(controller.get()).getLastForegroundNotification().contentIntent.send();
        Wait.until("the stop", () -> SleepModeService.class.getName().equals(stopped()));
        controller.destroy();
        // java.util.Timer names its thread "Timer-" followed by a number, so a new thread of that
        // name means a timer outlived destroy.
        Wait.until("no timer left", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(app.getPackageName() + ".receiver.SleepModeServiceStop")).isEmpty());
    }
}
