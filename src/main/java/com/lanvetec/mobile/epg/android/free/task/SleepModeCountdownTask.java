/*
 * A TimerTask that lowers the remaining seconds stored on a SleepModeService and, once they reach
 * zero or below, stops both player services and then the sleep service itself.
 */
package com.lanvetec.mobile.epg.android.free.task;

import android.content.Intent;

import com.lanvetec.mobile.epg.android.free.player.BackgroundPlayerService;
import com.lanvetec.mobile.epg.android.free.player.PopupPlayerService;
import com.lanvetec.mobile.epg.android.free.service.SleepModeService;

import java.util.TimerTask;

/**
 * The sleep timer's last minute: each run takes 10 seconds off, and at 0 both players and the
 * sleep service stop.
 */
public class SleepModeCountdownTask extends TimerTask {
    public final SleepModeService service;

    public SleepModeCountdownTask(SleepModeService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Writes the service's own field, so this task and the service share one counter.
        service.remainingSeconds -= 10;
        // The test is <= rather than ==, so a start value that is not a multiple of 10 still
        // triggers the stops, e.g. 25 goes to 15, then 5, then -5.
        if (service.remainingSeconds <= 0) {
            service.stopService(new Intent(service, BackgroundPlayerService.class));
            service.stopService(new Intent(service, PopupPlayerService.class));
            service.stopService(new Intent(service, SleepModeService.class));
        }
    }
}
