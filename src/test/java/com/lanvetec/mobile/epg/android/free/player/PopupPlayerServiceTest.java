/*
 * Tests the floating video player. MainActivity starts PopupPlayerService with PlayerType "popup",
 * the test creates the service from that intent, and the service attaches a popup view holding its
 * player to the window manager. shown reads the attached views through Robolectric's
 * window-manager shadow. The test drags the window, repeats the start command, closes the popup
 * and destroys the service, then checks that a start with an empty URL stops the service without
 * creating a player.
 */
package com.lanvetec.mobile.epg.android.free.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lanvetec.mobile.epg.android.free.R;
import com.lanvetec.mobile.epg.android.free.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PopupPlayerServiceTest {
    static boolean shown(PopupPlayerService service, View view) {
        // The shadow lists the views currently attached through service.windowManager, so a
        // removed view shows up as absent.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().contains(view);
    }

    @Test
    public void popupPlaysInAnOverlayThatFollowsTheDragAndClosesAndAnEmptyUrlStopsIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startPlayer(new Intent().putExtra("PlayerType", "popup").putExtra("MediaName", "Harbour News 24")
                .putExtra("MediaUrl", "https://www.epg.example/stream/harbour.m3u8").putExtra("MediaType", "hls").getExtras());
        ServiceController<PopupPlayerService> controller =
                Robolectric.buildService(PopupPlayerService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        PopupPlayerService service = controller.get();
        // The popup uses foreground notification id 2; the background player test expects id 1.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Harbour News 24", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(true, shown(service, service.popupView));
        assertEquals(service.player, ((PlayerView) service.popupView.findViewById(R.id.playerView)).getPlayer());
        // from (5, 5), the window moves by the finger's travel since it went down
        service.dragButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        service.dragButton.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, 70, 0));
        assertEquals("65 -25", service.layoutParams.x + " " + service.layoutParams.y);
        // another channel replaces the popup: the first window goes and its player is released
        View first = service.popupView;
        SimpleExoPlayer player = service.player;
        // The controller's intent is delivered again with start id 2; repeating the same intent is
        // enough to replace the window and release the old player.
        controller.startCommand(0, 2);
        assertEquals(false, shown(service, first));
        assertEquals(true, shown(service, service.popupView));
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        service.closeButton.performClick();
        // The close button stops the service, which the shadow records as the next stopped
        // service.
        assertEquals(PopupPlayerService.class.getName(), shadowOf(service).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        // Destroying the service removes the current popup from the window manager.
        assertEquals(false, shown(service, service.popupView));

        // an empty URL stops the popup at once, with no player
        main.startPlayer(new Intent().putExtra("PlayerType", "popup").putExtra("MediaUrl", "").getExtras());
        // A new service instance built from the second recorded intent; it stops itself during
        // startCommand.
        service = Robolectric.buildService(PopupPlayerService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals(PopupPlayerService.class.getName(), shadowOf(service).getNextStoppedService().getComponent().getClassName());
        assertNull(service.player);
    }
}
