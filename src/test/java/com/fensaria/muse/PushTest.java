/*
 * Checks push registration and the display of push messages. The first test asks for the push id
 * before and after registration ends, then logs in and waits until the server has stored that id
 * against the member's number. It also checks that getSenderIds returns null when the JSON has no
 * sender ids or an empty list of them. The second test hands a message straight to the intent
 * service and reads the notification it posts.
 */
package com.fensaria.muse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fensaria.muse.internal.MuseInternal;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class PushTest extends MuseTestCase {

    @Test
    public void pushIdIsRegisteredAnsweredAndSentToTheServerAfterLogin() throws Exception {
        Muse.initialize(activity);
        final List<String> ids = new ArrayList<String>();
        Muse.getPushNotificationId((r, e, id) -> ids.add(r + " " + id));
        // The first request is answered only after the main looper runs, with a 32-digit hex id.
        assertTrue(ids.isEmpty());
        idle();
        assertTrue(ids.get(0).matches("success [0-9a-f]{32}"));

        String registered = GCMRegistrar.getRegistrationId(activity);
        // Once an id is stored, the request is answered at once with that id.
        Muse.getPushNotificationId((r, e, id) -> ids.add(r + " " + id));
        assertEquals("success " + registered, ids.get(1));

        login();
        String memberNo = MuseInternal.getInstance().getMemberNo();
        // Sending the id to the server happens after login and on another thread, so the test
        // polls isRegisteredOnServer before reading server.devices.
        idleUntil(() -> GCMRegistrar.isRegisteredOnServer(activity));
        assertEquals(registered, server.devices.get(memberNo));

        // A missing gcmSenderIds key and an empty array both give null.
        assertNull(GCMIntentService.getSenderIds(new JSONObject()));
        assertNull(GCMIntentService.getSenderIds(new JSONObject("{\"gcmSenderIds\":[]}")));
    }

    @Test
    public void pushMessageShowsANotification() {
        // The text of the "message" extra becomes the content text of the first notification
        // posted.
        new GCMIntentService().onMessage(activity, new Intent().putExtra("message", "Your castle is ready"));

        NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your castle is ready", shadowOf(notification).getContentText());
    }
}
