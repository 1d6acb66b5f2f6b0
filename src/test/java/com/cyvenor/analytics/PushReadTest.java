/*
 * Tests push handling. Each push is sent as a broadcast carrying a title, a body, an optional
 * payload and an optional sound; the main looper is then idled and notification 0 is read from the
 * shadow NotificationManager. Tapping the notification opens the game's activity and posts a
 * notification_read event and a read report to the server. Other actions, pushes without a payload
 * and pushes with a payload that is not JSON post no notification.
 */
package com.cyvenor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.cyvenor.common.Cyvenor;
import com.talvonia.pine.PurchasePlugin;

import adserver.AdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushReadTest {
    /**
     * The receive action; the test expects any other action to be ignored.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        server.clear();
        Cyvenor.initialize(app, "pine-app");
    }

    private Notification push(String action, String body, String payload, String sound) {
        // Category and package are the app's own, so only this app's receivers get the broadcast.
        Intent intent = new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("title", "Wave 5 is here").putExtra("body", body);
        if (payload != null) {
            // The payload extra carries JSON with the push id; without it the push is treated as
            // another sender's.
            intent.putExtra("com.cyvenor.analytics", payload);
        }
        if (sound != null) {
            intent.putExtra("sound", sound);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when no notification with id 0 was posted.
        return shadowOf(nm).getNotification(0);
    }

    private String awaitRequest(String text) throws InterruptedException {
        // Waits up to 10 s and returns null if no request matched.
        String found = server.awaitRequest(text, 10_000);
        if (found == null) {
            fail("no request " + text + " in " + server.requests());
        }
        return found;
    }

    @Test
    public void cyvenorPushBecomesANotification() {
        // The body is URL-encoded: + becomes a space, and the decoded tags are removed, leaving
        // "Defend the pine now". A sound value of "1" turns on the default sound.
        Notification n = push(RECEIVE, "Defend+the+%3Cb%3Epine%3C%2Fb%3E+now", "{\"id\":\"push-1\"}", "1");
        assertEquals("Wave 5 is here", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Wave 5 is here", n.tickerText.toString());
        assertEquals("Defend the pine now", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);

        // "100%" is not a valid escape, so it is shown unchanged, and with no sound extra the
        // default sound is off.
        Notification quiet = push(RECEIVE, "100%", "{\"id\":\"push-2\"}", null);
        assertEquals("100%", quiet.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, quiet.defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void otherBroadcastsAndForeignPushesPostNothing() {
        assertNull(push("com.google.android.c2dm.intent.REGISTRATION", "hello", "{\"id\":\"push-3\"}", null));
        assertNull(push(RECEIVE, "hello", null, null));
        // A payload that is not JSON posts nothing.
        assertNull(push(RECEIVE, "hello", "not json", null));
    }

    @Test
    public void tapOpensTheGameAndRecordsTheRead() throws Exception {
        Notification n = push(RECEIVE, "Come+back", "{\"id\":\"push-7\"}", null);
        // Sending the content intent stands in for the user's tap.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchasePlugin.class.getName(), opened.getComponent().getClassName());
        // SINGLE_TOP reuses a running game activity rather than stacking a new one.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        String event = awaitRequest("POST /analytics/events?app_key=pine-app");
        assertTrue(event, event.contains("\"name\":\"notification_read\"") && event.contains("push-7"));
        // The read report carries the push id from the payload.
        assertTrue(awaitRequest("POST /push/read?app_key=pine-app").contains("\"id\":\"push-7\""));

        server.clear();
        // ReadReceiver acts only on its own action, so this intent must open nothing and post
        // nothing.
        new ReadReceiver().onReceive(app, new Intent("com.cyvenor.analytics.OTHER").putExtra("com.cyvenor.analytics", "{\"id\":\"push-8\"}"));
        // Gives any background post half a second to reach the server before the checks.
        Thread.sleep(500);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(server.requests().toString(), server.requests().stream().noneMatch(r -> r.contains("push-8")));
    }
}
