/*
 * Exercises PushMessageService by feeding it RemoteMessage objects built from string bundles and
 * reading what the NotificationManager shadow recorded. Data messages use keys such as
 * setNotificationID, setContentTitle, NoClearEnabled, package, packageExists and setUri. A message
 * carrying gcm.n.e is handled as a notification payload and posted under id 0. The second test
 * shows how package and packageExists decide whether a notification appears at all, and how setUri
 * picks what a tap opens.
 */
package com.lanvetec.mobile.epg.android.free.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.lanvetec.mobile.epg.android.free.activities.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import app.util.helpers.Helpers;

@RunWith(RobolectricTestRunner.class)
public class PushMessageServiceTest {
    private final PushMessageService service = Robolectric.buildService(PushMessageService.class).create().get();
    private final ShadowNotificationManager shown =
            shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Delivers a message as Firebase does: its payload as a Bundle of strings. */
    private void receive(String... keyValues) {
        Bundle bundle = new Bundle();
        // keyValues must alternate keys and values, so its length must be even; a null value is
        // stored as a null string.
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private void receiveData(String id, String packageName, String packageExists, String uri) {
        // The title is "Title " plus the id, so each posted notification can be matched to the
        // message that produced it.
        receive("setNotificationID", id, "setContentTitle", "Title " + id, "NoClearEnabled", "true",
                "package", packageName, "packageExists", packageExists, "setUri", uri);
    }

    private String title(int id) {
        Notification notification = shown.getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void dataAndNotificationPayloadsShowNotificationsAndTheTokenIsStored() {
        receiveData("5", "", null, "startApp");
        // gcm.n.e marks the notification form of payload; it has no setNotificationID and is
        // posted under id 0.
        receive("gcm.n.e", "1", "gcm.notification.title", "Tonight", "gcm.notification.body", "Harbour News 24 at 20:00");
        assertEquals(2, shown.size());
        Notification data = shown.getNotification(5);
        assertEquals("Title 5", title(5));
        // NoClearEnabled "true" gives the notification FLAG_NO_CLEAR.
        assertTrue((data.flags & Notification.FLAG_NO_CLEAR) != 0);
        // setUri "startApp" makes a tap open StartupActivity.
        assertEquals(StartupActivity.class.getName(), shadowOf(data.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Tonight", title(0));
        assertEquals("Harbour News 24 at 20:00", shown.getNotification(0).extras.getString(Notification.EXTRA_TEXT));

        service.onNewToken("token-1");
        // onNewToken stores the token where Helpers.getPushToken reads it back.
        assertEquals("token-1", Helpers.getPushToken(service));
    }

    @Test
    public void packageConditionAndUri() {
        String own = service.getPackageName();
        // A notification is posted only when whether the package is installed matches
        // packageExists: own package with "true" shows (1), own with "false" is dropped (2),
        // absent with "false" shows (3), absent with "true" is dropped (4).
        receiveData("1", own, "true", "https://www.epg.example/page/1.html");
        receiveData("2", own, "false", "");
        receiveData("3", "com.example.absent", "false", "");
        receiveData("4", "com.example.absent", "true", "");
        // A web address in setUri makes a tap open it with an ACTION_VIEW intent.
        Intent view = shadowOf(shown.getNotification(1).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.epg.example/page/1.html", view.getDataString());
        assertNull(title(2));
        assertEquals("Title 3", title(3));
        assertNull(title(4));
        // Only the notifications with ids 1 and 3 were posted.
        assertEquals(2, shown.size());
    }
}
